package com.vladsch.flexmark.ext.autolink.internal;

import com.vladsch.flexmark.ast.Text;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.parser.InlineParser;
import com.vladsch.flexmark.parser.InlineTextParserExtension;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.sequence.BasedSequence;
import com.vladsch.flexmark.util.sequence.Range;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AutoLinkInlineParserExtensionBase implements InlineTextParserExtension {
    public static final Pattern EMAIL_AUTOLINK = Pattern.compile("(?:\\\\?[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-])+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)+", Pattern.MULTILINE);
    public static final Pattern AUTOLINK = Pattern.compile("[a-zA-Z][a-zA-Z0-9.+-]{1,31}://[^<>\u0000-\u0020]+", Pattern.MULTILINE);
    public static final Pattern WEBSITE_AUTOLINK = Pattern.compile("www\\.[^<>\u0000-\u0020]+", Pattern.MULTILINE);

    private final Pattern ignoredLinks;

    public AutoLinkInlineParserExtensionBase(final InlineParser inlineParser) {
        String ignoreLinks = AutolinkExtension.IGNORE_LINKS.getFrom(inlineParser.getDocument());
        ignoredLinks = ignoreLinks.isEmpty() ? null : Pattern.compile(ignoreLinks);
    }

    protected boolean isIgnoredLinkPrefix(CharSequence prefix) {
        if (ignoredLinks != null) {
            Matcher matcher = ignoredLinks.matcher(prefix);
            return matcher.matches();
        }
        return false;
    }

    protected abstract Pattern getPattern();

    protected abstract Node getAutoLinkNode(final BasedSequence input);

    @Override
    public Range getWantedRange(final BasedSequence text, int textIndex) {
        Matcher matcher = getPattern().matcher(text);
        matcher.region(textIndex, text.length());
        if (matcher.find()) {
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            if (startIndex > 0) {
                char c = text.charAt(startIndex - 1);
                if (Character.isUnicodeIdentifierPart(c) || c == '-' || c == '.' || c == '@' || c == ':') {
                    // previous char must not be a valid id char, or any of the above
                    return null;
                }
            }

            if (!isIgnoredLinkPrefix(text.subSequence(startIndex, endIndex))) {
                // go backwards from the end, dropping trailing separators and closing brackets without a matching opening one
                // we have a valid url match
                int bracketStartOffset = startIndex; // set to where we can no longer bother

                while (endIndex > startIndex) {
                    char c = text.charAt(endIndex - 1);
                    if (c == ')' || c == '}') {
                        // scan back till matching opening bracket is matched
                        String pendingBrackets = String.valueOf(c);
                        ArrayList<Integer> pendingIndices = new ArrayList<Integer>();
                        pendingIndices.add(endIndex);
                        int lastClosingChar = bracketStartOffset;

                        for (int index = endIndex - 1; index > bracketStartOffset; index--) {
                            c = text.charAt(index - 1);
                            if (c == '(' && pendingBrackets.charAt(0) == ')' || c == '{' && pendingBrackets.charAt(0) == '}') {
                                pendingBrackets = pendingBrackets.substring(1);
                                int pos = pendingIndices.remove(0);
                                if (lastClosingChar < pos) lastClosingChar = pos;
                                if (pendingBrackets.isEmpty()) break;
                            } else if (c == ')' || c == '}') {
                                pendingBrackets = String.format("%s%s", String.valueOf(c), pendingBrackets);
                                pendingIndices.add(0, index);
                            } else if (c == '.' || c == ' ' || c == '\t' || c == ';' || c == ':') {
                                // ignore trailing ones
                            } else {
                                if (lastClosingChar < index) lastClosingChar = index;
                            }
                        }

                        // cut the link after the last matched or kept position
                        if (lastClosingChar < endIndex) {
                            endIndex = lastClosingChar;
                        } else {
                            break;
                        }
                    } else if (c == '.' || c == ' ' || c == '\t' || c == ';' || c == ':') {
                        endIndex--;
                    } else {
                        break;
                    }
                }

                if (endIndex > startIndex) {
                    return Range.of(startIndex, endIndex);
                }
            }

        }
        return null;
    }

    @Override
    public void createNode(final Node block, final BasedSequence text, final Range range) {
        Node node = getAutoLinkNode(text);
        node.setCharsFromContent();
        Text contentNode = new Text(text);
        node.appendChild(contentNode);
        block.appendChild(node);
    }

}
