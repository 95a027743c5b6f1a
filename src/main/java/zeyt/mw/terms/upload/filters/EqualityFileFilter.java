/*
 * Name filter that accepts a file only when its name, after stripExtension, equals the expression
 * exactly, case included.
 */
package zeyt.mw.terms.upload.filters;

public class EqualityFileFilter extends FileFilterBase {

    public EqualityFileFilter(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter) {
        super(fileNameExpression, fileExtensionFilter);
    }

    @Override
    protected boolean acceptFilteredFile(String fileName) {
        fileName = stripExtension(fileName);
        return fileNameExpression.equals(fileName);
    }

}
