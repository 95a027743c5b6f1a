/*
 * Name filter that accepts a file when its name, after stripExtension, equals any entry of a list
 * parsed once from the expression.
 */
package zeyt.mw.terms.upload.filters;

import java.util.ArrayList;
import java.util.List;

import zeyt.util.StringUtils;

public class InFileFilter extends FileFilterBase {
    private final List<String> fileNameList = new ArrayList<String>();

    public InFileFilter(String fileNameExpression, FileExtenstionFilterBase fileExtensionFilter) {
        super(fileNameExpression, fileExtensionFilter);
        String[] values;
        // Commas take precedence over semicolons, so "a, b;c" yields "a" and "b;c". Trimmed blank
        // entries are dropped, so an expression of only separators matches no file.
        if (fileNameExpression.contains(",")) {
            values = fileNameExpression.split(",");
        } else if (fileNameExpression.contains(";")) {
            values = fileNameExpression.split(";");
        } else {
            values = new String[] { fileNameExpression };
        }
        for (int i = 0; i < values.length; i++) {
            String value = values[i].trim();
            if (!StringUtils.isBlank(value)) {
                fileNameList.add(value);
            }
        }
    }

    @Override
    protected boolean acceptFilteredFile(String fileName) {
        fileName = stripExtension(fileName);
        for (String fileNameValue : fileNameList) {
            if (fileName.equals(fileNameValue)) {
                return true;
            }
        }
        return false;
    }

}
