/*
 * Pages through the arXiv export API for entries whose comments mention "text overlap". For each
 * entry it collects the entry's own id, any id found in the matching comment, and the normalized
 * comment text. callApi fetches a page of Atom XML and string2Doc parses it namespace-aware. XPath
 * queries use local-name() so no namespace prefixes need binding, and matchArxivId pulls ids in
 * slash-form or dotted numeric form. All rows are held in memory and written as tab-separated
 * lines to one file at the end.
 */
package org.lanririo.other;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ArXivQuery {
    /**
     * Serves both as max_results in each request and as the step between start offsets.
     */
    private final int pageSize = 200;

    public void getIds() throws XPathExpressionException, InterruptedException, IOException {

        // Create a RestTemplate
        RestTemplate restTemplate = new RestTemplate();
        XPath xPath = XPathFactory.newInstance().newXPath();
        String response = callApi(restTemplate, 0);
        Document document = string2Doc(response, true);
        // The first request, at start 0, is used only to read totalResults; the loop fetches page
        // 0 again.
        int total = Integer.valueOf((String) (xPath.evaluate("//*[local-name()='totalResults']", document, XPathConstants.STRING)));
        System.out.println("total: "+  total);

        // Integer division plus the inclusive loop covers a partial last page: total 450 gives
        // totalPages 2, so starts 0, 200 and 400; a total of exactly 400 also requests start 400,
        // which has no entries.
        int totalPages = total/pageSize;
        System.out.println("total pages: "+  totalPages);

        List<String> savedIds = new ArrayList<>(total);

        for(int page=0;page<=totalPages; page++){
            System.out.println("page: "+  page);
            response = callApi(restTemplate, page * pageSize);
            document = string2Doc(response, true);
            NodeList ids = (NodeList) xPath.evaluate("/*[local-name()='feed']/*[local-name()='entry']", document, XPathConstants.NODESET);
            for (int i = 0; i < ids.getLength(); i++) {
                Node node = ids.item(i);
                Node id = (Node) xPath.evaluate("*[local-name()='id']", node, XPathConstants.NODE);
                NodeList comments = (NodeList) xPath.evaluate("*[local-name()='comment']", node, XPathConstants.NODESET);
                String commentTxt = null;
                // Comments are lowercased before the check, so any capitalization of "text
                // overlap" matches; only the first matching comment is kept.
                for(int x = 0; x < comments.getLength(); x++) {
                    Node comment = comments.item(x);
                    String commentTmp = getCommentText(comment.getTextContent());
                    if (commentTmp.contains("text overlap")) {
                        commentTxt = commentTmp;
                        break;
                    }
                }
                if(commentTxt == null){
                    System.out.println("no comment with search query");
                    // The placeholder has no digits or slash, so neither id pattern matches it and
                    // the target column becomes "no Id".
                    commentTxt = "comment not parseable, just no text content";
                }
                String targetId = matchArxivId(commentTxt).orElse("no Id");
                // An entry whose own id yields no match throws IllegalArgumentException carrying
                // the raw id text, which ends the whole run before anything is written.
                StringBuilder sb = new StringBuilder(matchArxivId(id.getTextContent())
                        .orElseThrow(() -> new IllegalArgumentException(id.getTextContent())));
                sb.append("\t");
                sb.append(targetId);
                sb.append("\t");
                sb.append(commentTxt);

                savedIds.add(sb.toString());
            }

            // Waits 200 ms between page requests.
            Thread.sleep(200);
        }

        // Each row has three tab-separated columns: source id, target id and comment.
        FileUtils.writeLines(new File("/tmp/arxiv.txt"), savedIds);
    }

    private String getCommentText(String textContent) {
        // Example: "Text\n  Overlap" becomes "text overlap", with newlines turned into spaces and
        // whitespace runs collapsed to one space.
        return textContent.toLowerCase().replaceAll("\n", " ").replaceAll("\\s+", " ");
    }

    private String callApi(RestTemplate restTemplate, int start) {
        // toUriString encodes the quoted search phrase, and URI.create then uses that string as it
        // stands.
        String request = UriComponentsBuilder
                .fromHttpUrl("http://export.arxiv.org/api/query")
                .queryParam("search_query", "co:\"text overlap\"")
                .queryParam("start", start)
                .queryParam("max_results", pageSize)
                .toUriString();
        return restTemplate.getForObject(URI.create(request), String.class);
    }

    /**
     * Returns null after printing the unparseable content and stack trace, so callers get no
     * exception on bad XML.
     */
    private static Document string2Doc(String inputXMLString, boolean namespaceAwareness) {
        try {
            DocumentBuilder builder = getDocumentBuilder(namespaceAwareness);
            InputSource is = new InputSource(new StringReader(inputXMLString));
            is.setEncoding("UTF-8");
            return builder.parse(is);
        } catch (SAXException | ParserConfigurationException | IOException e) {
            System.out.println("cannot parse following content\n\n" + inputXMLString);
            e.printStackTrace();
            return null;
        }
    }

    private static DocumentBuilder getDocumentBuilder(boolean namespaceAwareness) throws ParserConfigurationException {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(namespaceAwareness);
        // Reject DOCTYPE declarations so no external entities are resolved
        domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return domFactory.newDocumentBuilder();
    }

    /**
     * The bracket is a character class that matches at most one character, so only group 1 (four
     * digits, a dot, four or five digits) is returned; for "arxiv:1501.00001" the result is
     * "1501.00001".
     */
    private static final Pattern NEW_ARXIV_ID_PATTERN = Pattern.compile("[arxiv\\s??:\\s??]?(\\d{4}\\.\\d{4,5})");
    /**
     * Matches slash-form ids such as "hep-th/9901001": "hep" for \w{1,12}, "-", "th", "/", then
     * seven digits, with optional whitespace around the slash.
     */
    private static final Pattern OLD_ARXIV_ID_PATTERN = Pattern.compile("\\w{1,12}[-.]?\\w{1,8}\\s??/\\s??\\d{7,8}");

    private static Optional<String> matchArxivId(String content) {
        content = content.toLowerCase();
        Matcher oldMatcher = OLD_ARXIV_ID_PATTERN.matcher(content);
        // The slash form is tried first, so when a text contains both forms the slash-form id is
        // returned.
        if (oldMatcher.find()) {
            // Spaces the pattern allowed around the slash are dropped, so "hep-th / 9901001"
            // yields "hep-th/9901001".
            return removeSpaces(oldMatcher.group());
        }
        Matcher newMatcher = NEW_ARXIV_ID_PATTERN.matcher(content);
        if (newMatcher.find()) {
            return removeSpaces(newMatcher.group(1));
        }

        return Optional.empty();
    }

    private static Optional<String> removeSpaces(String string) {
        if (string != null) {
            return Optional.of(string.replaceAll("\\s", ""));
        }

        return Optional.empty();
    }

}
