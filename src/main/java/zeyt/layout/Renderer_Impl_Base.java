/*
 * Base renderer whose template filler puts the page number and total pages into text, each shifted
 * by the document's adjustment. A null page or document leaves its placeholder untouched.
 */
package zeyt.layout;

import zeyt.util.StringUtils;

public abstract class Renderer_Impl_Base implements Renderer
{
	protected String populateStringFromTemplate(ZLDocument zlDoc, ZLPage page, String text)
	{
		// The page index is zero-based: index 2 with adjustment 10 prints 13.
		if (page != null)
			text = StringUtils.replaceString(text, "{PageNumber}", (page.getPageNum() + 1 + (zlDoc != null ? zlDoc.getAdjustPageNumbersBy() : 0)) + "");
		if (zlDoc != null)
			text = StringUtils.replaceString(text, "{TotalPages}", (zlDoc.getNumPages() + zlDoc.getAdjustPageNumbersBy()) + "");
		return text;
	}
}
