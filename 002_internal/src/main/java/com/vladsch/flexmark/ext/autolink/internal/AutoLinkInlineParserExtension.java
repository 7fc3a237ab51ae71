/*
 * Factory registers the extension for ASCII letters and digits, and the parser makes a new
 * instance for each parser it serves. At each such position, parse asks the URL, www and e-mail
 * pattern extensions in that order for a wanted range. The first range that starts exactly at the
 * index wins: pending text is flushed, the link node is appended to the current block, and the
 * index moves to the range's end. If no range starts there, parse returns false and the character
 * is parsed as usual.
 */
package com.vladsch.flexmark.ext.autolink.internal;

import com.vladsch.flexmark.ast.AutoLink;
import com.vladsch.flexmark.ast.MailLink;
import com.vladsch.flexmark.parser.InlineParser;
import com.vladsch.flexmark.parser.InlineParserExtension;
import com.vladsch.flexmark.parser.InlineParserExtensionFactory;
import com.vladsch.flexmark.parser.LightInlineParser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.sequence.BasedSequence;
import com.vladsch.flexmark.util.sequence.Range;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Links bare URLs, www. addresses and e-mail addresses: at the parser's index, the first of the
 * pattern extensions whose wanted range starts there makes its node.
 */
public class AutoLinkInlineParserExtension implements InlineParserExtension {
    /**
     * The order of the array sets the priority, so text that more than one pattern matches at the
     * same index goes to the earlier extension.
     */
    private final AutoLinkInlineParserExtensionBase[] extensions;

    public AutoLinkInlineParserExtension(LightInlineParser inlineParser) {
        // The cast requires the light parser passed in to be a full InlineParser, and a
        // ClassCastException follows otherwise.
        InlineParser parser = (InlineParser) inlineParser;
        extensions = new AutoLinkInlineParserExtensionBase[] {
                new UrlExtension(parser), new WwwExtension(parser), new EmailExtension(parser),
        };
    }

    /**
     * No state is kept between blocks or documents, so there is nothing to finish here.
     */
    @Override
    public void finalizeDocument(InlineParser inlineParser) {
    }

    @Override
    public void finalizeBlock(InlineParser inlineParser) {
    }

    @Override
    public boolean parse(LightInlineParser inlineParser) {
        BasedSequence input = inlineParser.getInput();
        int index = inlineParser.getIndex();
        for (AutoLinkInlineParserExtensionBase extension : extensions) {
            // A range that starts after the index is ignored, and only a match that begins at the
            // current character is taken.
            Range range = extension.getWantedRange(input, index);
            if (range != null && range.getStart() == index) {
                // Flushing first turns the text before the link into its own node, so the link
                // node follows it in order.
                inlineParser.flushTextNode();
                extension.createNode(inlineParser.getBlock(), input.subSequence(range.getStart(), range.getEnd()), range);
                // Moving past the range's end keeps the link's characters from being parsed again
                // as text or markup.
                inlineParser.setIndex(range.getEnd());
                return true;
            }
        }
        return false;
    }

    static class UrlExtension extends AutoLinkInlineParserExtensionBase {
        UrlExtension(InlineParser inlineParser) {
            super(inlineParser);
        }

        @Override
        protected Pattern getPattern() {
            return AUTOLINK;
        }

        @Override
        protected Node getAutoLinkNode(BasedSequence input) {
            // A bare link has no angle brackets, so the opening and closing markers are empty.
            return new AutoLink(BasedSequence.NULL, input, BasedSequence.NULL);
        }
    }

    /**
     * The renderer puts its www. prefix (http:// by default) before the address in the href.
     */
    static class WwwExtension extends UrlExtension {
        WwwExtension(InlineParser inlineParser) {
            super(inlineParser);
        }

        @Override
        protected Pattern getPattern() {
            return WEBSITE_AUTOLINK;
        }
    }

    static class EmailExtension extends AutoLinkInlineParserExtensionBase {
        EmailExtension(InlineParser inlineParser) {
            super(inlineParser);
        }

        @Override
        protected Pattern getPattern() {
            return EMAIL_AUTOLINK;
        }

        @Override
        protected Node getAutoLinkNode(BasedSequence input) {
            // E-mail matches become MailLink nodes with empty markers.
            return new MailLink(BasedSequence.NULL, input, BasedSequence.NULL);
        }
    }

    /**
     * Invoked at letters and digits, where each of the patterns can start; a link can't start at
     * another character, so markdown's own syntax there is left to the parser.
     */
    public static class Factory implements InlineParserExtensionFactory {
        @Override
        public Set<Class<?>> getAfterDependents() {
            // No other inline extension has to run after this one.
            return null;
        }

        @Override
        public CharSequence getCharacters() {
            // Only the 26 lowercase letters, 26 uppercase letters and 10 digits of ASCII trigger
            // the check, so an address that starts with any other character is never linked.
            return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        }

        @Override
        public Set<Class<?>> getBeforeDependents() {
            return null;
        }

        @Override
        public InlineParserExtension apply(LightInlineParser inlineParser) {
            return new AutoLinkInlineParserExtension(inlineParser);
        }

        @Override
        public boolean affectsGlobalScope() {
            return false;
        }
    }
}
