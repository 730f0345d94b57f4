/*
 * Prepares EPUB page HTML for highlighting and search by giving every counted text node a numbered
 * span. appendSpan parses the body with jsoup, and doAppendSpan walks it recursively.
 * Whitespace-only or layout text is skipped by the isSkip predicates; every other text node
 * becomes a span named "N_VsNodeNo", where N comes from a counter kept on the instance. The walk
 * also makes poster images for videos. The static helpers read those spans back, wrap highlighted
 * text in a yellow font tag with an optional memo span, and map plain-text offsets onto a page
 * that already holds such tags.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvador.viewstockcore.db.HighlightData;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Utility of Vs. Adding span tag on each node, for adding highlight on EPUB book, and convert into full-text search processing.
 */
public class ViewStockHtmlHelper {
	public static final String SPAN_NAME_FOR_HIGHLIGHT = "VsNodeNo";
	public static final String FONT_NAME_FOR_HIGHLIGHT = "font_id_for_highlight";
	public static final String TEMP_LOCATION_TAG_FOR_MEMO_PIN_ID = "tempLocationTagForMemoPin";


	/**
	 * Counter shared by doAppendSpan and replaceTextNodeToVSSpanNode; it is never reset, so
	 * repeated appendSpan calls on one instance keep counting upward.
	 */
	private int spanNodeNo = 0;
    /**
     * Used only as the data-source context for MediaMetadataRetriever when making video posters.
     */
    protected Context mContext;

	/**
	 * Empty lines are dropped and each kept line gets a newline. A missing file throws before the
	 * reader exists, so nothing is closed.
	 */
	public static String getCurrentHTMLContent(String path) throws IOException {
		String line = "";
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

		try {
			FileInputStream fileInputStream = new FileInputStream(new File(path));
			br = new BufferedReader(new InputStreamReader(fileInputStream));
			while ((line = br.readLine()) != null) {

				if (line.length() == 0) {
					continue;
				}
				// lines with an hr tag or ending a table get no trailing newline
				if (line.indexOf("<hr") >= 0 || line.endsWith("</table>")) {
					sb.append(line);
				} else {
					sb.append(line + "\n");
				}
			}

		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}




	/**
	 * Only spans under body are checked, and they are kept in document order.
	 */
	public static ArrayList<Element> getAllViewStockSpans(Document doc) {
		ArrayList<Element> list = new ArrayList<Element>();
		Elements elements = doc.body().getElementsByTag("span");
		for (Element elem : elements) {

			if (ViewStockHtmlHelper.isViewStockSpan(elem)) {
				list.add(elem);
			}
		}
		return list;
	}


	/**
	 * Add location tag for memo Pin feature on epub book.
	 */
	public static String generateTempLocationTagForMemoPin(HighlightData highlight) {
		// Without a memo there is no pin span. Otherwise the span id is
		// "tempLocationTagForMemoPin_" plus the highlight number, and it carries the update time
		// and the encoded memo.
		if (highlight.memo == null) {
			return "";
		}

		// Memo line breaks become <br/> before HTML-encoding, so the attribute holds them escaped
		// as "&lt;br/&gt;".
		return "<span id=\"" + TEMP_LOCATION_TAG_FOR_MEMO_PIN_ID + "_" + highlight.highlightNo + "\" updateDate=\""
			 + highlight.getUpdateDate("yyyy/MM/dd HH:mm:ss") + "\" memo=\"" + TextUtils.htmlEncode(highlight.memo.replace("\n", "<br/>")) + "\"\t>x</span>";
	}

	/**
     * hit word(full text search result) is highlighted with font tag
     */
	private static String wrapWithViewStockSpan(String page, HighlightData highlight, int startOffset, int endOffset){
		// Splits the page into before, highlighted and after parts, then puts the memo pin span
		// and the font tag pair around the middle part.
		String pageStart = "";
		String hightlight;
		String pageEnd = "";
		try {
			pageStart = page.substring(0, startOffset);
			hightlight = page.substring(startOffset, endOffset);
			pageEnd = page.substring(endOffset,page.length());
		} catch (StringIndexOutOfBoundsException e) {
			// If the first slices fail, the highlighted text falls back to running from the page
			// start up to endOffset.
			hightlight = page.substring(0, endOffset);
			pageEnd = page.substring(endOffset,page.length());
		}

		return pageStart + ViewStockHtmlHelper.generateTempLocationTagForMemoPin(highlight) + ViewStockHtmlHelper.generatePreFontTagForHighlight() + hightlight + ViewStockHtmlHelper.generateEndFontTag()+ pageEnd;
	}

	/**
	 * A highlight that starts in an earlier node covers this node from offset 0. For example, with
	 * begin 2 and end 5 in the same node on "abcdefg", the result is "ab" + pin + font + "cde" +
	 * "</font>" + "fg".
	 */
	public static String appendHighlightFontTagForEndNode(HighlightData highlight,String page) {
		int startOffset = 0;
		if (highlight.isHighlightInTheSameNode()) {
			startOffset = highlight.beginNodeNoOffset;
		}
		// Both offsets count plain text, so they are moved past any highlight font tags already in
		// the page.
		startOffset = getFixedOffsetForFontTag(startOffset,page,true);
		int endOffset = highlight.endNodeNoOffset;
		endOffset = getFixedOffsetForFontTag(endOffset,page,false);

		return wrapWithViewStockSpan(page, highlight,startOffset,endOffset);
	}

	/**
	 * shift the offset by the length of every highlight font tag pair placed before it
	 */
	public static int getFixedOffsetForFontTag(int offset,String page, boolean isStartOffset) {
		String fontTag = generatePreFontTagForHighlight();
		ArrayList<Integer> listFirstFontTag = getIndexOfList(page, fontTag, false);
		for(Integer i:listFirstFontTag){

			// Tag positions are ascending. For each tag before the offset, the offset grows by the
			// open tag length plus 7. A start offset also passes a tag at exactly that position;
			// an end offset stops there. For example, offset 10 with one tag at 5 becomes 10 plus
			// that pair length.
			if(isStartOffset ? i > offset :  i >= offset){
				break;
			}
			offset += fontTag.length()+generateEndFontTag().length();
		}

		return offset;
	}


	/**
	 * Matching ignores case. With the filter on, tags are blanked to spaces of the same length, so
	 * the returned indices still point into the original page.
	 */
	public static ArrayList<Integer> getIndexOfList(String page, String searchStr, boolean isHtmlTagFilter) {
		ArrayList<Integer> list = new ArrayList<>();
		String pageTl = page.toLowerCase();
		if(isHtmlTagFilter){
			pageTl = replaceTagToSpace(page.toLowerCase());
		}
		int beginOffset;
		int searchIndex = 0;
		// The next search starts one past the last match, so overlapping matches are all listed.
		while( (beginOffset = pageTl.indexOf(searchStr.toLowerCase(), searchIndex)) >= 0) {
			list.add(beginOffset);
			searchIndex = beginOffset + 1;
		}
		return list;
	}

	public static String wrapWithViewStockSpan(String page, HighlightData highlight, int startOffset){
		return wrapWithViewStockSpan(page, highlight, startOffset,page.length());
	}


	/**
	 * True when the name attribute contains "VsNodeNo" at an index above 0, as in "12_VsNodeNo".
	 */
	public static boolean isViewStockSpan(Element elemnet) {
		// ViewStock Span have "name" attr
		return elemnet.nodeName().toLowerCase().equals("span") && elemnet.attr("name").indexOf(SPAN_NAME_FOR_HIGHLIGHT) > 0;
	}

	/**
	 * For example, "12_VsNodeNo" gives 12; any other prefix makes parseInt throw
	 * NumberFormatException.
	 */
	public static int extraNodeNo(Element elemnet) {

		// ViewStock Span have "name" attr, "xxx_VsNodeNo"
		return Integer.parseInt(elemnet.attr("name").replace("_" + SPAN_NAME_FOR_HIGHLIGHT, ""));
	}

	/**
	 * Returns the number of the last numbered span in iteration order, or 0 with a warning if
	 * there is none.
	 */
	public static int getLastViewStockNodeNo(Elements allElements) {
		int result = 0;
		for (Element e : allElements) {
			if (isViewStockSpan(e)) {
				result = extraNodeNo(e);
			}
		}
		if (result == 0) {
			Log.w("ViewStockHtmlHelper ", "getFirstNodeNo(Elements allElements) Can not find last span no");
		}
		return result;
	}

	/**
	 * Returns the number of the first numbered span found, or 0 with a warning.
	 */
	public static int getFirstViewStockSpanNo(Elements allElements) {
		for (Element e : allElements) {
			if (isViewStockSpan(e)) {
				return extraNodeNo(e);
			}
		}
		Log.w("ViewStockHtmlHelper ", "getFirstNodeNo(Elements allElements) Can not find first span no");
		return 0;
	}


	/**
	 * @param page
	 * @param startSpanNoHtmlUrl
	 *            : path of the page; its directory is used for video poster images
	 * @param context
	 * @return
	 */
	public String appendSpan(String page, String startSpanNoHtmlUrl, Context context) {
        // A context that is already set is kept; the argument is used only the first time.
        if(mContext == null){
            mContext = context;
        }

        page = page.replace("<style type=\"text/css\"/>", "");

		// The page must contain "<body", "</body>", "<head>" and "</head>"; if any is missing,
		// indexOf gives -1 and substring throws.
		int bodyStart = page.indexOf("<body");
		int bodyEnd = page.indexOf("</body>")+"</body>".length();
		String bodyOfPage = page.substring(bodyStart, bodyEnd);

		int headStart = page.indexOf("<head>");
		int headEnd = page.indexOf("</head>")+"</head>".length();
		String headOfPage = page.substring(headStart, headEnd);


		// create page
		Document doc = Jsoup.parse(bodyOfPage);

		// The directory part of the path, up to and including the last '/', is the base for video
		// sources and posters; a path with no '/' gives an empty base.
		doAppendSpan(doc.body(), startSpanNoHtmlUrl.substring(0, startSpanNoHtmlUrl.lastIndexOf('/') + 1));
		doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);

		StringBuilder result = new StringBuilder();
		// The original html tag is not kept; the page is rebuilt with a fixed XHTML root and the
		// original head text.
		result.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"ja\">");

		result.append(headOfPage);
		result.append("<body>");
		String bodyHtml = doc.body().html();
		// Spaces around text were replaced with this marker before serialisation and are turned
		// back into plain spaces here.
		bodyHtml = bodyHtml.replaceAll("@vs_space@"," ");
		result.append(bodyHtml);
		result.append("</body>");

		result.append("</html>");
		return result.toString();
	}

	/**
	 * Logs the string in 4000-character pieces, calling itself on the rest.
	 */
	public static void longInfo(String str) {
		if(str.length() > 4000) {
			Log.e("resultresultresult", str.substring(0, 4000));
			longInfo(str.substring(4000));
		} else
			Log.e("resultresultresult", str);
	}

	/**
	 * replace html tag string to spaces. return string length is same string
	 * length of html string but without tag.
	 */
	public static String replaceTagToSpace(String str) {
		// Example: "<b>x" becomes "< >x". Each tag keeps its brackets and the inside turns into
		// spaces, so the length stays the same.
		Matcher matcher = Pattern.compile("<.+?>", Pattern.DOTALL).matcher(str);
		StringBuffer replacedSb = new StringBuffer();
		while (matcher.find()) {
			String tagStr = matcher.group();
			String spaceStr = "";
			for (int i = 0; i < tagStr.length(); i++) {
				spaceStr += " ";
			}
			// keep the angle brackets, blank out the inside
			spaceStr = "<" + spaceStr.substring(1, spaceStr.length()-1) + ">";

			matcher.appendReplacement(replacedSb, spaceStr);
		}
		matcher.appendTail(replacedSb);
		return replacedSb.toString();
	}


    /**
     * Text nodes are numbered and replaced in document order. Element children are searched
     * recursively after any video handling.
     */
    private void doAppendSpan(Node n, String constentsUrl) {
        for (Node childNode : n.childNodes()) {
            if (childNode instanceof TextNode) {
                TextNode textNode = (TextNode) childNode;
                if (isSkipViewStockFontTag(n) || isSkipIOSSpacTag(n) || isSkipNullText(textNode) || isSkipSpacesAfterHrTag(textNode) || isSkipSpacesAfterBrTag(textNode) || isSkipSpacesAfterImgTag(textNode) || isSkipSpacesAfterSupTag(textNode) ||
						isSkipFirstOlTag(n,textNode) || isSkipLastOlBeforeDivTag(n,textNode) || isSkipSpacesAfterTableTag(n,textNode)|| isSkipDoubleTabKey(textNode) || isSkipFirstSupTag(n,textNode)) {
                    continue;
                }
                // The number is raised only for text nodes that pass every skip check, so skipped
                // whitespace takes no number.
                spanNodeNo++;
				// Line breaks become spaces so the span text and its wholeText attribute stay on
				// one line.
				String textNodeStr = textNode.getWholeText().replaceAll("\n"," ").replaceAll("\r"," ");
				// When jsoup's whitespace-normalised text differs in length from the raw text, the
				// spaces around the trimmed text are marked so they survive output.
				if (textNode.text().length() != textNode.getWholeText().length()) {
					textNodeStr = convertLeadingandTrailingSpaces(textNodeStr,"@vs_space@");
				}
				replaceTextNodeToVSSpanNode(textNode, textNodeStr);
			} else if (childNode instanceof Element) {

				// The source comes from the video's src attribute, or else from the first source
				// child with a non-empty src.
				if(((Element)childNode).tagName().equals("video")){
					String src = null;
					if(childNode.attr("src") == null || childNode.attr("src").isEmpty()){
						for (Node videoChild : childNode.childNodes()) {
							if(videoChild instanceof Element && ((Element) videoChild).tagName().equals("source")) {
								src =videoChild.attr("src");
								if(src == null || src.isEmpty()){
									continue;
								}
								break;
							}
						}

					} else {
						src = childNode.attr("src");
					}
					String videoPath = constentsUrl +src;

					MediaMetadataRetriever mediaMetadataRetriever = null;
					mediaMetadataRetriever = new MediaMetadataRetriever();
					try
					{
						Log.i("img_url", videoPath);
						Uri videoUri = Uri.parse("file://"+videoPath);

						String uriScheme = videoUri.getScheme();
						Log.i("uri", videoUri + " " +uriScheme);

						mediaMetadataRetriever.setDataSource(mContext, videoUri);


						// The frame is taken at 3 seconds (3,000,000 microseconds).
						Bitmap bmFrame = mediaMetadataRetriever.getFrameAtTime(3000000); //unit in microseconds

						int height = bmFrame.getHeight();
						int width = bmFrame.getWidth();

						Log.d("bitmappp", " "+width+" "+height);

						// 画像の保存
						try {
							// The poster is saved next to the content as the source file name plus
							// ".jpg", overwriting any earlier file, and is then set as the poster
							// attribute.
							String tempPoster = src.substring(src.lastIndexOf('/') + 1) + ".jpg";
							File file = new File(constentsUrl, tempPoster);
							FileOutputStream fout = new FileOutputStream(file, false);
							bmFrame.compress(Bitmap.CompressFormat.JPEG, 100, fout);
							fout.close();

							childNode.attr("poster", tempPoster);
						} catch (Exception e) {
							Log.e("Error", "" + e.toString());
						}
					}
					catch (IllegalArgumentException ex)
					{
						Log.d("IllegalArgumentException", "" + ex.getMessage());
					}
					catch (RuntimeException ex)
					{
						Log.d("RuntimeException", "" +ex.getMessage());
					}
					finally
					{
						try
						{
							mediaMetadataRetriever.release();
						}
						catch (RuntimeException | IOException ex)
						{
							Log.d("RuntimeException", "" +ex.getMessage());
						}
					}
				}

            	// Every element is searched, including the video just handled.
            	doAppendSpan(childNode, constentsUrl);
			}

		}
	}
    /**
	 *  skip append new tag on whitespace-only text after table tag.
	 */
	private boolean isSkipSpacesAfterTableTag(Node n, TextNode textNode) {

		// Skips whitespace-only text right after a table.
		if(textNode.previousSibling() != null) {
			return textNode.previousSibling().nodeName().toLowerCase().equals("table") && "".equals(textNode.getWholeText().trim());
		} else{
			return false;
		}
	}


	/**
	 *  last OlTag is "\n" + "  "
	 */
	private boolean isSkipLastOlBeforeDivTag(Node n, TextNode textNode) {

		// Skips the last text in a div when it follows an ol and contains a newline followed by
		// two spaces.
		if(textNode.previousSibling() != null && textNode.nextSibling() == null) {
			return textNode.previousSibling().nodeName().toLowerCase().equals("ol") && n.nodeName().toLowerCase().equals("div") && textNode.getWholeText().contains("\n  ");
		} else{
			return false;
		}
	}
	/**
	 * Checks the sibling just before the text node; a first child never matches.
	 */
	private boolean isANodeAfterTargetTag(String tagName, TextNode textNode) {
		if(textNode.siblingIndex() < 1){
			return false;
		}
		return  textNode.parentNode().childNode(textNode.siblingIndex()-1).nodeName().toLowerCase().equals(tagName);
	}

	/**
     *  skip append new tag on whitespace-only text with a line break after img tag.
     */
    public boolean isSkipSpacesAfterImgTag(TextNode textNode) {

        return isANodeAfterTargetTag("img",textNode)  && textNode.getWholeText().contains("\n") && textNode.getWholeText().trim().equals("");
    }

    /**
     *  skip append new tag on a single space or line break after sup tag.
     */
    public  boolean isSkipSpacesAfterSupTag(TextNode textNode) {

        return isANodeAfterTargetTag("sup", textNode)  && (textNode.getWholeText().equals(" ")||textNode.getWholeText().equals("\n")||textNode.getWholeText().equals("\r"));
    }

	/**
	 *  skip append new tag on whitespace-only text with a line break after br tag.
	 */
	public  boolean isSkipSpacesAfterBrTag(TextNode textNode) {

		return isANodeAfterTargetTag("br",textNode) && textNode.getWholeText().contains("\n") && textNode.getWholeText().trim().equals("");
	}

	/**
	 *  skip append new tag on whitespace-only text without a line break after hr tag.
	 */
	public  boolean isSkipSpacesAfterHrTag(TextNode textNode) {

		return isANodeAfterTargetTag("hr",textNode)  && !textNode.getWholeText().contains("\n") && textNode.getWholeText().trim().equals("");
	}


	/**
	 *  skip append new tag at double tab key.
	 */
	public  boolean isSkipDoubleTabKey(TextNode textNode) {

		return  textNode.getWholeText().equals("\t\t");
	}

	/**
     *  skip append new tag at first textNode in ol tag.
     */
	public boolean isSkipFirstOlTag(Node n, TextNode textNode) {

		// Applies only to the first child of an ol that holds five tabs or a newline followed by
		// two spaces.
		return  (textNode.getWholeText().contains("\t\t\t\t\t")|| textNode.getWholeText().contains("\n  "))&& n.nodeName().toLowerCase().equals("ol") && textNode.siblingIndex()==0;
	}

	/**
	 *  skip append new tag at first textNode in sup tag.
	 */
	public boolean isSkipFirstSupTag(Node n, TextNode textNode) {

		return  textNode.getWholeText().contains("\n") && textNode.getWholeText().trim().equals("") && n.nodeName().toLowerCase().equals("sup") && textNode.siblingIndex()==0;
	}

	/**
	 * Skips text whose normalised form is empty.
	 */
	public boolean isSkipNullText(TextNode textNode) {

		return  textNode.text().length()==0;
    }

	/**
	 * Skips any text directly inside table structure elements; text inside td and th is still
	 * numbered.
	 */
	public  boolean isSkipIOSSpacTag(Node n){

		return  n.nodeName().toLowerCase().equals("table")||n.nodeName().toLowerCase().equals("tr") ||n.nodeName().toLowerCase().equals("thead") ||n.nodeName().toLowerCase().equals("tfoot")||
				n.nodeName().toLowerCase().equals("tbody") ||n.nodeName().toLowerCase().equals("colgroup") || n.nodeName().toLowerCase().equals("col");
	}

	/**
     *  skip append new tag on viewStock font tag.
     */
	public boolean isSkipViewStockFontTag(Node n){
		// Text inside a font element whose id is font_id_for_highlight keeps its place but gets no
		// span.
		boolean isSearchWordFontTag = n.nodeName().toLowerCase().equals("font") && n.attr("id").equals(FONT_NAME_FOR_HIGHLIGHT);
		if (isSearchWordFontTag){
			Log.d("ViewStockHtmlHelper", "do not add VS span for search word font tag");
		}
		return isSearchWordFontTag;
        }

	public int quickDebug(TextNode textNode) {
		if (spanNodeNo == 183) {
			Log.e("textNode.getWholeText().contai)", "" + textNode.getWholeText().contains("\t"));
		}
		if (spanNodeNo == 184) {
			Log.e("textNode.getWholeText().contai)", "" + textNode.getWholeText().contains("\t"));
		}
		if (spanNodeNo == 185) {
			Log.e("textNode.getWholeText().contai)", "" + textNode.getWholeText().contains("\t"));
		}
		if (spanNodeNo == 186) {
			Log.e("textNode.getWholeText().contai)", "" + textNode.getWholeText().contains("\t"));
		}
		if (spanNodeNo == 187) {
			Log.e("textNode.getWholeText().contai)", "" + textNode.getWholeText().contains("\t"));
		}
		if (spanNodeNo == 188) {
			Log.e("textNode.getWholeText().contai)", "" + textNode.getWholeText().contains("\t"));
		}

		return 183;

	}

	/**
	 * Replace the text node with a span whose id and name are "N_VsNodeNo".
	 */
	public void replaceTextNodeToVSSpanNode(TextNode textNode,String textNodeStr) {
		// Uses the current counter value, so doAppendSpan must raise spanNodeNo before calling
		// this.
		try {
			String no = generateVSSpanNo(spanNodeNo);

			Element span = new Element(Tag.valueOf("span"), "");

			span.attr("id", no);
			span.attr("name", no);

			// The span keeps its text both as content and in the wholeText attribute.
			span.attr("wholeText", textNodeStr);
			span.appendChild(new TextNode(textNodeStr, ""));
			textNode.replaceWith(span);

		}catch (NullPointerException e){
			e.printStackTrace();
		}

	}


	/**
	 * Replace the spaces around the trimmed text with replace_str, keeping the trimmed text as is.
	 */
	public static String convertLeadingandTrailingSpaces(String text, String replace_str){
		// Example: "  ab  " becomes "@vs_space@@vs_space@ab@vs_space@@vs_space@". Spaces inside
		// the trimmed text stay as they are.
		String textPlaceholder ="@temp_VS_text@" ;
		String trimmedText = text.trim();
		String result = text;
		result = result.replace(trimmedText,textPlaceholder);
		result = result.replace(" ", replace_str);
		result = result.replace(textPlaceholder,trimmedText);
		return result;
	}

	/**
	 * For example, 7 gives "7_VsNodeNo", which is used as both the id and the name.
	 */
	public static String generateVSSpanNo(int startSpanNoInt) {
		return startSpanNoInt + "_" + SPAN_NAME_FOR_HIGHLIGHT;
	}

    private static String generateEndFontTag() {
           return "</font>";
        }

	/**
	 * The opening tag uses font_id_for_highlight as class and name, with black text on a yellow
	 * background; getFixedOffsetForFontTag searches for this exact string.
	 */
	public static String generatePreFontTagForHighlight() {
		return "<font class=\""+FONT_NAME_FOR_HIGHLIGHT+"\" name=\""+FONT_NAME_FOR_HIGHLIGHT+"\" color=\"#000000\" style=\"background-color:#FFFF00\">";
	}
}
