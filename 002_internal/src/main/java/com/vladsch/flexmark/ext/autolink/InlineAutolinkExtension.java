package com.vladsch.flexmark.ext.autolink;

import com.vladsch.flexmark.ext.autolink.internal.AutoLinkInlineParserExtension;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataHolder;

/**
 * Links bare URLs, www. addresses and e-mail addresses while inline text is parsed.
 * AutolinkExtension.IGNORE_LINKS, a regex, keeps the links it matches as text.
 */
public class InlineAutolinkExtension implements Parser.ParserExtension {

    private InlineAutolinkExtension() {
    }

    public static InlineAutolinkExtension create() {
        return new InlineAutolinkExtension();
    }

    @Override
    public void parserOptions(MutableDataHolder options) {
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        parserBuilder.customInlineParserExtensionFactory(new AutoLinkInlineParserExtension.Factory());
    }
}
