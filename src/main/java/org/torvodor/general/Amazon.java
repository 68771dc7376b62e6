/*
 * Reports whether Amazon-store behaviour is on; here it always reports false.
 */
package org.torvodor.general;

public class Amazon {

    public boolean amazonActive() {
        return false; // this build is not the Amazon-store build
    }
}
