/*
 * Builds and runs the file filters used for uploads. createFileFilter turns string type codes into
 * one name filter plus an optional extension filter. The name filter's accept runs shared checks
 * first: the file must exist and be a regular file, the extension filter must accept it, and the
 * name must not start with a timestamp-like number. Only then does the subclass compare the name
 * in acceptFilteredFile. Name subclasses call stripExtension, which asks the same extension filter
 * whether the extension may be cut off.
 */
package zeyt.mw.terms.upload.filters;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import zeyt.util.StringUtils;

public abstract class FileFilterBase implements FileFilter {
    protected String fileNameExpression;
    protected FileExtenstionFilterBase fileExtensionFilter;
    public FileFilterBase(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter) {
        this.fileNameExpression = fileNameExpression;
        this.fileExtensionFilter = fileExtensionFilter;
    }

    @Override
    public boolean accept(File pathname) {
        if (!pathname.exists() || !pathname.isFile()) {
            return false;
        }
        if (fileExtensionFilter != null && !fileExtensionFilter.accept(pathname)) {
            return false;
        }
        // With a clock near 1.7e12 ms the rejection window runs from about 1.7e11 to 1.7e13. So
        // "1700000000000_a.csv" is refused, while "12345_a.csv" passes. A prefix that is not a
        // number parses to 0 and also passes.
        long currentTime = System.currentTimeMillis();
        String fileName = pathname.getName();
        // A name made only of underscores splits to an empty array, which the length check below
        // guards.
        String[] split = fileName.split("_");
        if (split.length > 0) {
            // names prefixed with a plausible millisecond timestamp are rejected
            String time_str = split[0];
            Long parsedTime = StringUtils.parseLong(time_str, 0L);
            if (parsedTime > currentTime / 10 && parsedTime < currentTime * 10) {
                return false;
            }
        }
        return acceptFilteredFile(fileName);
    }

    /**
     * Receives the full name, extension included; each implementation decides whether to call
     * stripExtension.
     */
    protected abstract boolean acceptFilteredFile(String fileName);

    /**
     * The name without its extension, which every name filter compares.
     */
    protected String stripExtension(String fileName) {
        // With no extension filter the name comes back whole. Otherwise the extension is cut only
        // when the filter is skippable, or when its non-blank expression ends the name. For
        // example, an equality filter for "csv" turns "report.csv" into "report".
        if (fileExtensionFilter != null) {
            if (fileExtensionFilter.canBeSkipped()
                    || (!StringUtils.isBlank(fileExtensionFilter.getExpression())
                    && fileName.endsWith(fileExtensionFilter.getExpression()))) {
                // Cuts at the last dot, so "a.b.csv" gives "a.b". The index > 0 test leaves a
                // dot-leading name such as ".env" whole.
                int index = fileName.lastIndexOf(".");
                if (index > 0) {
                    fileName = fileName.substring(0, index);
                }
            }
        }
        return fileName;
    }

    public static FileFilterBase createFileFilter(String fileNameFilterType, String fileNameFilterExpression, String fileExtenstionFilterType, String fileExtenstionFilterExpression) {
        if (fileNameFilterType == null || fileNameFilterExpression == null) {
            throw new IllegalArgumentException("Type and expression can't be null");
        }

        FileExtenstionFilterBase fileExtensionFilter = null;
        // Extension codes: "1" equality, "2" like, "3" starts-with, "4" in, and any other
        // non-blank code the accept-all filter. A blank code with a non-blank expression falls
        // back to equality, and when both are blank there is no extension filter.
        if (!StringUtils.isBlank(fileExtenstionFilterType)) {
            if ("1".equals(fileExtenstionFilterType)) {
                fileExtensionFilter = new EqualityFileExtenstionFilter(fileExtenstionFilterExpression);
            } else if ("2".equals(fileExtenstionFilterType)) {
                fileExtensionFilter = new LikeFileExtenstionFilter(fileExtenstionFilterExpression);
            } else if ("3".equals(fileExtenstionFilterType)) {
                fileExtensionFilter = new StartsWithFileExtenstionFilter(fileExtenstionFilterExpression);
            } else if ("4".equals(fileExtenstionFilterType)) {
                fileExtensionFilter = new InFileExtenstionFilter(fileExtenstionFilterExpression);
            } else {
                fileExtensionFilter = new NoneFileExtenstionFilter(fileExtenstionFilterExpression);
            }
        } else if (!StringUtils.isBlank(fileExtenstionFilterExpression)) {
            fileExtensionFilter = new EqualityFileExtenstionFilter(fileExtenstionFilterExpression);
        }

        // Name codes "2", "3" and "4" pick like, starts-with and in; any other code gives
        // equality.
        if ("2".equals(fileNameFilterType)) {
            return new LikeFileFilter(fileNameFilterExpression, fileExtensionFilter);
        } else if ("3".equals(fileNameFilterType)) {
            return new StartsWithFileFilter(fileNameFilterExpression, fileExtensionFilter);
        } else if ("4".equals(fileNameFilterType)) {
            return new InFileFilter(fileNameFilterExpression, fileExtensionFilter);
        }

        return new EqualityFileFilter(fileNameFilterExpression, fileExtensionFilter);
    }

    /**
     * Its private constructor limits subclasses to the nested classes here. accept tests the text
     * after the last dot. A name with no dot is tested whole, so "README" is checked as "README",
     * and a name made only of dots is tested as "".
     */
    public static abstract class FileExtenstionFilterBase implements FileFilter {
        protected String fileExtenstionExpression;

        private FileExtenstionFilterBase(String fileExtenstionExpression) {
            this.fileExtenstionExpression = fileExtenstionExpression;
        }

        @Override
        public boolean accept(File file) {
            String fileName = file.getName();
            String[] splitted = fileName.split("\\.");
            if (splitted.length > 0) {
                return acceptExtension(splitted[splitted.length - 1]);
            }
            return acceptExtension("");
        }

        /**
         * Tells stripExtension it may cut the extension without checking that the name ends with
         * the expression; the base answer is no.
         */
        public boolean canBeSkipped() {
            return false;
        }

        public String getExpression() {
            return fileExtenstionExpression;
        }

        protected abstract boolean acceptExtension(String extension);

    }

    /**
     * Accepts every extension and is always skippable, so stripExtension always cuts the last
     * extension.
     */
    private static class NoneFileExtenstionFilter extends FileExtenstionFilterBase {

        private NoneFileExtenstionFilter(String fileExtenstionExpression) {
            super(fileExtenstionExpression);
        }

        @Override
        public boolean canBeSkipped() {
            return true;
        }

        @Override
        protected boolean acceptExtension(String extension) {
            return true;
        }

    }

    private static class EqualityFileExtenstionFilter extends FileExtenstionFilterBase {

        private EqualityFileExtenstionFilter(String fileExtenstionExpression) {
            super(fileExtenstionExpression);
        }

        @Override
        protected boolean acceptExtension(String extension) {
            // A blank expression accepts any non-blank extension. Otherwise the match must be
            // exact and case-sensitive, so "csv" refuses "CSV".
            if (!StringUtils.isBlank(extension) && StringUtils.isBlank(fileExtenstionExpression)) {
                return true;
            }
            return extension.equals(fileExtenstionExpression);
        }

    }

    private static class LikeFileExtenstionFilter extends FileExtenstionFilterBase {

        private LikeFileExtenstionFilter(String fileExtenstionExpression) {
            super(fileExtenstionExpression);
        }

        @Override
        public boolean canBeSkipped() {
            return StringUtils.isBlank(fileExtenstionExpression);
        }

        @Override
        protected boolean acceptExtension(String extension) {
            // When either side is blank, only an exact match counts. Otherwise the extension need
            // only contain the expression, so "sv" accepts "csv".
            if (StringUtils.isBlank(extension) || StringUtils.isBlank(fileExtenstionExpression)) {
                return extension.equals(fileExtenstionExpression);
            }
            return extension.contains(fileExtenstionExpression);
        }

    }

    private static class StartsWithFileExtenstionFilter extends FileExtenstionFilterBase {

        private StartsWithFileExtenstionFilter(String fileExtenstionExpression) {
            super(fileExtenstionExpression);
        }

        @Override
        public boolean canBeSkipped() {
            return StringUtils.isBlank(fileExtenstionExpression);
        }

        @Override
        protected boolean acceptExtension(String extension) {
            // Blank sides need an exact match; otherwise the expression "xl" accepts both "xls"
            // and "xlsx".
            if (StringUtils.isBlank(extension) || StringUtils.isBlank(fileExtenstionExpression)) {
                return extension.equals(fileExtenstionExpression);
            }
            return extension.startsWith(fileExtenstionExpression);
        }

    }

    private static class InFileExtenstionFilter extends FileExtenstionFilterBase {
        private final List<String> fileExtensionList = new ArrayList<String>();

        private InFileExtenstionFilter(String fileExtenstionExpression) {
            super(fileExtenstionExpression);
            String[] values;
            // Commas win over semicolons: "csv,txt;dat" keeps "txt;dat" as one entry. Entries are
            // trimmed and blank ones dropped, so "csv; txt" gives csv and txt.
            if (fileExtenstionExpression.contains(",")) {
                values = fileExtenstionExpression.split(",");
            } else if (fileExtenstionExpression.contains(";")) {
                values = fileExtenstionExpression.split(";");
            } else {
                values = new String[] { fileExtenstionExpression };
            }
            for (int i = 0; i < values.length; i++) {
                String value = values[i].trim();
                if (!StringUtils.isBlank(value)) {
                    fileExtensionList.add(value);
                }
            }
        }

        /**
         * Always skippable, so stripExtension cuts the last extension even when the list holds
         * several values.
         */
        @Override
        public boolean canBeSkipped() {
            return true;
        }

        @Override
        protected boolean acceptExtension(String extension) {
            // Matching is exact and case-sensitive; an empty list refuses every file.
            for (String fileExtensionValue : fileExtensionList) {
                if (fileExtensionValue.equals(extension)) {
                    return true;
                }
            }
            return false;
        }

    }
}
