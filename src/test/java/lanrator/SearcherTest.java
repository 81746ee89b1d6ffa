/*
 * Tests Searcher's choice of move and its evaluation. The test is its own SearchListener and
 * counts thinking calls, so a count of zero means the reply came from the book without a search.
 */
package lanrator;

import static org.junit.Assert.*;

import org.junit.Test;

public class SearcherTest implements SearchListener {

	int told;

	public void thinking() {
		told++;
	}

	int reply(Board board) {
		// told is reset for each reply, so each count covers only one search.
		told = 0;
		return new Searcher(board, this).bestMove();
	}

	static String name(int move) {
		// This is the inverse of BoardTest.sq: square 66 gives 66 % 12 - 2 = 4, which is 'e', and
		// 66 / 12 - 1 = 4, so the name is "e4".
		return "" + (char) ('a' + Board.fromSquare(move) % 12 - 2) + (Board.fromSquare(move) / 12 - 1)
				+ (char) ('a' + Board.toSquare(move) % 12 - 2) + (Board.toSquare(move) / 12 - 1);
	}

	@Test
	public void findsMateInOneAndTellsTheListener() {
		Board board = BoardTest.play(new Board(), "f2f3e7e5g2g4");
		assertEquals("d8h4", name(reply(board)));
		assertTrue(told > 0);
	}

	@Test
	public void takesAHangingQueen() {
		assertEquals("c8g4", name(reply(BoardTest.play(new Board(), "e2e3d7d5d1g4"))));
	}

	@Test
	public void noMoveAtCheckmateOrStalemate() {
		Board board = BoardTest.play(new Board(), "f2f3e7e5g2g4d8h4");
		assertEquals(Board.NONE, reply(board));
		assertEquals(Board.NONE, reply(BoardTest.play(BoardTest.stalemateAfterQf7(), "e7f7")));
	}

	@Test
	public void repliesFromTheBookAfterE4() {
		String replies = " e7e5 e7e6 c7c6 g8f6 d7d5 c7c5 d7d6 g7g6 ";
		// The reply is asked for 20 times because a book move can vary between calls, and each one
		// must be in the list.
		for (int i = 0; i < 20; i++) {
			int move = reply(BoardTest.play(new Board(), "e2e4"));
			assertTrue(name(move), replies.indexOf(" " + name(move) + " ") >= 0);
			assertEquals(0, told);
		}
	}

	@Test
	public void searchesOnceOutOfTheBook() {
		Board board = BoardTest.play(new Board(), "h2h4");
		int move = reply(board);
		assertTrue(told > 0);
		assertTrue(BoardTest.find(board, Board.fromSquare(move), Board.toSquare(move)) != Board.NONE);
	}

	@Test
	public void mirroredPawnsScoreTheSame() {
		Board board = BoardTest.position(new Object[] {"e1", new Integer(Board.KING), "e8",
				new Integer(Board.KING + 1), "d4", new Integer(Board.PAWN), "d5", new Integer(Board.PAWN + 1)});
		Searcher searcher = new Searcher(board, this);
		// board is assigned directly before evaluate is called on its own.
		searcher.board = board;
		assertEquals(0, searcher.evaluate());
	}
}
