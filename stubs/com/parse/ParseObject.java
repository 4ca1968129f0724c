// Stand-in for Parse's ParseObject: no Parse server can be had, so saving sends nothing.
package com.parse;

public class ParseObject {

    public ParseObject(String className) {
    }

    public void saveInBackground() {
    }
}
