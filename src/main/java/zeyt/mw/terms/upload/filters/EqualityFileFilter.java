package zeyt.mw.terms.upload.filters;

import zeyt.util.StringUtils;

public class EqualityFileFilter extends FileFilterBase {

    public EqualityFileFilter(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter) {
        super(fileNameExpression, fileExtensionFilter);
    }

    @Override
    protected boolean acceptFilteredFile(String fileName) {
        if (fileExtensionFilter != null) {
            if (fileExtensionFilter.canBeSkipped()
                    || (!StringUtils.isBlank(fileExtensionFilter.getExpression())
                    && fileName.endsWith(fileExtensionFilter.getExpression()))) {
                // Strip the extension at the last dot, but only when the extension filter allows
                // it. A name whose only dot is at index 0 is compared whole.
                int index = fileName.lastIndexOf(".");
                if (index > 0) {
                    fileName = fileName.substring(0, index);
                }
            }
        }
        return fileNameExpression.equals(fileName);
    }

}
