/*
 * Checks which bare URLs, www hosts and email addresses the inline autolink extension links, by
 * rendering Markdown to HTML and comparing whole strings.
 */
package com.vladsch.flexmark.ext.autolink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class InlineAutolinkExtensionTest {

    /**
     * Parser and renderer are built from one option set, so both see the extension; the other
     * tests pass an empty ignore pattern.
     */
    private static String render(String markdown, String ignoreLinks) {
        MutableDataSet options = new MutableDataSet();
        options.set(Parser.EXTENSIONS, Collections.singletonList(InlineAutolinkExtension.create()));
        options.set(AutolinkExtension.IGNORE_LINKS, ignoreLinks);
        return HtmlRenderer.builder(options).build().render(Parser.builder(options).build().parse(markdown));
    }

    @Test
    void linksBareUrlsWwwAndEmailAddresses() {
        assertEquals("<p>See <a href=\"http://www.example.com\">www.example.com</a>. "
                + "Then (<a href=\"http://a.b/c_(d)\">http://a.b/c_(d)</a>). "
                + "Mail <a href=\"mailto:me@x.org\">me@x.org</a>; not foo@bar, nor snake_http://x.y.</p>\n",
                render("See www.example.com. Then (http://a.b/c_(d)). Mail me@x.org; not foo@bar, nor snake_http://x.y.", ""));
    }

    @Test
    void ignoredLinksStayText() {
        assertEquals("<p>www.example.com and <a href=\"http://a.b\">http://a.b</a></p>\n",
                render("www.example.com and http://a.b", "www\\..*"));
    }

    @Test
    void trailingSeparatorsAndUnmatchedClosingBracketsAreLeftOut() {
        // The unmatched } and the trailing ;, . and : are cut off, while the balanced {q} stays in
        // the link.
        assertEquals("<p>Go <a href=\"http://x.y/a\">http://x.y/a</a>}; {<a href=\"http://www.x.org\">www.x.org</a>}. "
                + "<a href=\"http://x.y/{q}\">http://x.y/{q}</a>:</p>\n",
                render("Go http://x.y/a}; {www.x.org}. http://x.y/{q}:", ""));
    }

    @Test
    void linkCannotFollowALetterDigitOrLinkCharacter() {
        // Each candidate follows a digit, a dot, @ or -, so none is linked.
        assertEquals("<p>9www.a.com x.www.b.com @www.c.com -me@d.org</p>\n",
                render("9www.a.com x.www.b.com @www.c.com -me@d.org", ""));
    }
}
