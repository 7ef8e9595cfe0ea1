/*
 * Holds a user name and a password kept as a character array; setPassword stores its own copy of
 * the given array, and copy builds a new instance with the same user name and a separate password
 * array.
 */
package za.co.galdafen.practice;

import java.util.Arrays;

public final class SMSSettings {

    private String userName = "";
    private char[] password = new char[]{};

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        // A null array throws NullPointerException here.
        this.password = Arrays.copyOf(password, password.length);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public SMSSettings copy() {
        SMSSettings result = new SMSSettings();
        result.setPassword(this.password);
        result.userName = this.userName;
        return result;
    }
}
