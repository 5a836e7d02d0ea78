// Stand-in for the ads SDK's support.ads.core.AdManager: ads are not rebuilt, so refresh() shows and fetches no ad.
package support.ads.core;

public class AdManager {
	public void refresh() {
	}
}
