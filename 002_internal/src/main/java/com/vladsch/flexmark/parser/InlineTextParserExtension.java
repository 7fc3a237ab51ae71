package com.vladsch.flexmark.parser;

import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.sequence.BasedSequence;
import com.vladsch.flexmark.util.sequence.Range;

/**
 * Finds a span of inline text that it turns into a node of its own.
 */
public interface InlineTextParserExtension {

    /**
     * The first span at or after textIndex that this extension wants, or null.
     */
    Range getWantedRange(BasedSequence text, int textIndex);

    /**
     * Appends to block the node made of text, the text of range.
     */
    void createNode(Node block, BasedSequence text, Range range);
}
