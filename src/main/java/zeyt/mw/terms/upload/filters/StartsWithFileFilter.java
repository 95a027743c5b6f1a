package zeyt.mw.terms.upload.filters;

import zeyt.util.StringUtils;

public class StartsWithFileFilter extends FileFilterBase {

    public StartsWithFileFilter(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter) {
        super(fileNameExpression, fileExtensionFilter);
    }

    @Override
    protected boolean acceptFilteredFile(String fileName) {
        if (fileExtensionFilter != null) {
            if (fileExtensionFilter.canBeSkipped()
                    || (!StringUtils.isBlank(fileExtensionFilter.getExpression())
                    && fileName.endsWith(fileExtensionFilter.getExpression()))) {
                int index = fileName.lastIndexOf(".");
                if (index > 0) {
                    fileName = fileName.substring(0, index);
                }
            }
        }
        // A blank expression matches only an exact value, as the extension filters do.
        if (StringUtils.isBlank(fileNameExpression)) {
            return fileName.equals(fileNameExpression);
        }
        return fileName.startsWith(fileNameExpression);
    }

}
