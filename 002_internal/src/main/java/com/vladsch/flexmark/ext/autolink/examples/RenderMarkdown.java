/*
 * A single options set feeds both the parser and the renderer builders, so the autolink extension
 * is registered where inline text is parsed.
 */
package com.vladsch.flexmark.ext.autolink.examples;

import com.vladsch.flexmark.ext.autolink.InlineAutolinkExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.util.Collections;

/**
 * Example: renders the Markdown given on the command line to HTML, linking bare addresses.
 */
public class RenderMarkdown {

    public static void main(String[] args) {
        MutableDataSet options = new MutableDataSet();
        options.set(Parser.EXTENSIONS, Collections.singletonList(InlineAutolinkExtension.create()));
        Parser parser = Parser.builder(options).build();
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();
        // All arguments are joined with single spaces into one Markdown text, and the HTML is
        // printed without an added newline.
        System.out.print(renderer.render(parser.parse(String.join(" ", args))));
    }
}
