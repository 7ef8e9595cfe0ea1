/*
 * Debounces a task: each execute() restarts one non-repeating Swing timer, so run() fires once,
 * after delay milliseconds pass with no further execute().
 */
package za.co.galdafen.oaf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public abstract class DelayedAction implements Runnable {

    private Timer timer;

    public DelayedAction(int delay) {
        timer = new Timer(delay, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg) {
                run();
            }
        });
        timer.setCoalesce(true);
        timer.setRepeats(false);
    }

    public void execute() {
        timer.restart();
    }
}
