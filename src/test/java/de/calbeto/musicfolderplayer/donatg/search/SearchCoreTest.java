/*
 * Checks how SearchCore ranks hits over a library of five folder names and no files. search points
 * a core at the results provider's URI and clears earlier results. It sets the query and an
 * optional limit, marks the start and runs the search on the calling thread. It then reads the
 * NAME column back through the content resolver in the provider's order.
 */
package de.calbeto.musicfolderplayer.donatg.search;

import de.calbeto.musicfolderplayer.donatg.ScreensTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchCoreTest {

    @Before
    public void setUp() throws Exception {
        ScreensTestSupport.loadLibrary(ScreensTestSupport.freshState(
                "Rockabilly", "Live at the Rock", "Jazz", "Best of Rock Live", "Rock Live Album"));
    }

    private List<String> search(String query, Integer maxResults) {
        SearchCore core = new SearchCore(RuntimeEnvironment.getApplication());
        core.setUri(SearchResultsProvider.CONTENT_URI);
        // Clearing first keeps rows from an earlier search out of the read-back.
        core.clearResults();
        core.setQuery(query);
        if (maxResults != null)
            core.setMaxResults(maxResults);
        core.markStart();
        core.search();
        return SearchProvidersTest.column(RuntimeEnvironment.getApplication().getContentResolver()
                .query(SearchResultsProvider.CONTENT_URI, null, null, null, null), "NAME");
    }

    @Test
    public void prefixThenSubstringThenAllTokensThenSomeTokens() {
        // For "Rock Live", "Rock Live Album" starts with it, "Best of Rock Live" contains it,
        // "Live at the Rock" has both words apart, and "Rockabilly" matches only "Rock"; "Jazz"
        // matches nothing.
        assertEquals(Arrays.asList("Rock Live Album", "Best of Rock Live", "Live at the Rock", "Rockabilly"),
                search("Rock Live", 50));
    }

    @Test
    public void withoutLimitOnlyPrefixMatchesAreListed() {
        // Without setMaxResults only the prefix match is listed; the lower-case query still
        // matches, so case is ignored.
        assertEquals(Arrays.asList("Rock Live Album"), search("rock live", null));
    }

    @Test
    public void limitStopsTheRanking() {
        // A limit of 2 stops after the prefix and substring matches.
        assertEquals(Arrays.asList("Rock Live Album", "Best of Rock Live"), search("rock live", 2));
    }
}
