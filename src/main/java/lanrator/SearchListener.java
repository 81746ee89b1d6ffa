package lanrator;

interface SearchListener {

	// called by the Searcher for each root move it goes through
	void thinking();
}
