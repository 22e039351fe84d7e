/*
 * Holds one player's market browsing choices: category filter, search term, sort order and three
 * separate page indexes for the market, the player's own listings and the history. Changing the
 * category or the sort sends the market page back to 0; setting a search term does not, so
 * GuiManager.applySearch resets the page itself. The page setters keep indexes at 0 or above but
 * set no upper bound, which the menus handle.
 */
package dev.galvotra.auctionhouse.gui;

import dev.galvotra.auctionhouse.model.Category;
import dev.galvotra.auctionhouse.model.SortOrder;

public final class BrowseState {

    private String category = Category.ALL;
    private String search;
    private SortOrder sort;

    private int page;
    private int ownListingsPage;
    private int historyPage;

    BrowseState(SortOrder defaultSort) {
        this.sort = defaultSort;
    }

    public String category() {
        return category;
    }

    public void setCategory(String category) {
        // A null or blank category falls back to Category.ALL.
        this.category = category == null || category.isBlank() ? Category.ALL : category;
        this.page = 0;
    }

    public String search() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public boolean hasSearch() {
        return search != null && !search.isBlank();
    }

    public SortOrder sort() {
        return sort;
    }

    public void setSort(SortOrder sort) {
        this.sort = sort;
        this.page = 0;
    }

    public void cycleSort() {
        // Goes through setSort, so cycling also resets the market page.
        setSort(sort.next());
    }

    public int page() {
        return page;
    }

    public void setPage(int page) {
        // Clamps only the low end, for example setPage(-1) gives 0; the upper end depends on how
        // many pages exist.
        this.page = Math.max(0, page);
    }

    public int ownListingsPage() {
        return ownListingsPage;
    }

    public void setOwnListingsPage(int page) {
        this.ownListingsPage = Math.max(0, page);
    }

    public int historyPage() {
        return historyPage;
    }

    public void setHistoryPage(int page) {
        this.historyPage = Math.max(0, page);
    }
}
