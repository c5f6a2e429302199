// Stand-in for the @capacitor/filesystem plugin, which this app does not ship (PayloadTask case 13); nothing in this app creates it.
package com.capacitorjs.plugins.filesystem;

import com.getcapacitor.Plugin;

public class FilesystemPlugin extends Plugin {
    public Object legacyImplementation;
}
