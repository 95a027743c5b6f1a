package zeyt.mw.terms.upload.filters;

import zeyt.util.StringUtils;

public class LikeFileFilter extends FileFilterBase {

    public LikeFileFilter(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter) {
        super(fileNameExpression, fileExtensionFilter);
    }

    @Override
    protected boolean acceptFilteredFile(String fileName) {
        fileName = stripExtension(fileName);
        // A blank expression matches only an exact value, as the extension filters do.
        if (StringUtils.isBlank(fileNameExpression)) {
            return fileName.equals(fileNameExpression);
        }
        return fileName.contains(fileNameExpression);
    }

}
