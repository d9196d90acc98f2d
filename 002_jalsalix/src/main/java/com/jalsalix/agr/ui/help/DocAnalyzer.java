package com.jalsalix.agr.ui.help;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.FlattenGraphFilter;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Lucene analyzer for the help docs, in an indexing and a searching variant.
 *
 * <p>Tokenizes with {@link StandardTokenizer} (Unicode segmentation), then splits
 * tokens on case changes and letter-digit boundaries via
 * {@link WordDelimiterGraphFilter} while keeping the original token, then lowercases.
 * The indexing variant also catenates word parts into one extra token and flattens
 * the resulting graph for the index.
 */
public final class DocAnalyzer extends Analyzer {

    /** Indexing flags — the query flags plus word catenation, so the whole
     *  split token ({@code importaussom}) is also its own token. */
    private static final int INDEX_FLAGS = WordDelimiterGraphFilter.GENERATE_WORD_PARTS
            | WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
            | WordDelimiterGraphFilter.CATENATE_WORDS
            | WordDelimiterGraphFilter.PRESERVE_ORIGINAL
            | WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE
            | WordDelimiterGraphFilter.SPLIT_ON_NUMERICS;

    /** Query-time flags — no catenation. */
    private static final int QUERY_FLAGS = WordDelimiterGraphFilter.GENERATE_WORD_PARTS
            | WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
            | WordDelimiterGraphFilter.PRESERVE_ORIGINAL
            | WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE
            | WordDelimiterGraphFilter.SPLIT_ON_NUMERICS;

    private final boolean forIndexing;

    private DocAnalyzer(boolean forIndexing) { this.forIndexing = forIndexing; }

    public static DocAnalyzer forIndexing() { return new DocAnalyzer(true); }

    public static DocAnalyzer forSearching() { return new DocAnalyzer(false); }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer source = new StandardTokenizer();
        TokenStream out;
        if (forIndexing) {
            // The null argument means no protected-word set, so every token is eligible for
            // splitting.
            out = new WordDelimiterGraphFilter(source, INDEX_FLAGS, null);
            // The index cannot store token graphs, so the multi-position output of the delimiter
            // filter is flattened here.
            out = new FlattenGraphFilter(out); // flatten graph -> linear stream for the index
        } else {
            // Without catenation the query graph needs no flattening; the split parts still match
            // the indexed parts and the original token.
            out = new WordDelimiterGraphFilter(source, QUERY_FLAGS, null);
        }
        // Lowercasing runs after splitting because case changes are what the delimiter filter
        // splits on.
        out = new LowerCaseFilter(out);
        return new TokenStreamComponents(source, out);
    }
}
