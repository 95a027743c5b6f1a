package zeyt.mw.terms.upload.filters;

import java.io.File;

public class StartsWithDirectoryFilter extends DirectoryFilterBase {

    public StartsWithDirectoryFilter(String expression) {
        super(expression);
    }

    @Override
    public boolean accept(File pathname) {
        // A trailing separator in the configured folder is ignored.
        String folder = expression;
        while (folder.length() > 1 && folder.endsWith(File.separator)) {
            folder = folder.substring(0, folder.length() - 1);
        }
        return pathname.isDirectory() && pathname.getAbsolutePath().startsWith(folder);
    }
}
