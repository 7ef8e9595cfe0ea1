package za.co.pelvito.serialize;

/**
 * Base traversal handler: keeps the handler's mode bit mask. push, process and pop do nothing
 * here; subclasses override the phases they emit output for.
 */
public abstract class Handler<T extends ITraversal> implements IHandler<T> {

  private int mode = 0;

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void push(T trv) {
  }

  public void process(T trv) throws Exception {
  }

  public void pop(T trv) {
  }
}
