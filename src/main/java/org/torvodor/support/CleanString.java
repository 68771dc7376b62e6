/*
 * Removes every forward slash from a string, and returns null when given null.
 */
package org.torvodor.support;

public class CleanString {
    public String stringWithoutPathSeperators(String requestString){
        String cleanString = null;
        if (requestString !=null){
            cleanString = requestString.replace("/","");
        }

        return cleanString;
    }
}
