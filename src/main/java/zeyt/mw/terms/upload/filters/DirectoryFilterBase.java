/*
 * Abstract FileFilter base that keeps a folder expression for its subclasses. The factory picks
 * the subclass by type code: "2" yields StartsWithDirectoryFilter and any other non-null code
 * yields EqualityDirectoryFilter.
 */
package zeyt.mw.terms.upload.filters;

import java.io.File;
import java.io.FileFilter;

public abstract class DirectoryFilterBase implements FileFilter {
    protected String expression;

    public DirectoryFilterBase(String expression) {
        this.expression = expression;
    }

    /**
     * The configured folder; a trailing separator is ignored.
     */
    protected String getFolder() {
        String folder = expression;
        // The length check keeps a lone separator, so "/" stays "/" while "/data//" becomes
        // "/data" where the separator is "/".
        while (folder.length() > 1 && folder.endsWith(File.separator)) {
            folder = folder.substring(0, folder.length() - 1);
        }
        return folder;
    }

    public static DirectoryFilterBase createFileFilter(String type, String expression) {
        if (type == null || expression == null) {
            throw new IllegalArgumentException("Type and expression can't be null");
        }

        if ("2".equals(type)) {
            return new StartsWithDirectoryFilter(expression);
        }

        return new EqualityDirectoryFilter(expression);
    }
}
