/*
 * Accepts a directory whose absolute path begins with the base class's folder, so the folder
 * itself and any of its subfolders pass.
 */
package zeyt.mw.terms.upload.filters;

import java.io.File;

public class StartsWithDirectoryFilter extends DirectoryFilterBase {

    public StartsWithDirectoryFilter(String expression) {
        super(expression);
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.isDirectory() && pathname.getAbsolutePath().startsWith(getFolder());
    }
}
