/*
 * Accepts a path only when it is a directory whose absolute path equals the folder held by the
 * base class.
 */
package zeyt.mw.terms.upload.filters;

import java.io.File;

public class EqualityDirectoryFilter extends DirectoryFilterBase {

    public EqualityDirectoryFilter(String expression) {
        super(expression);
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.isDirectory() && pathname.getAbsolutePath().equals(getFolder());
    }
}
