/*
 * Tests Board's move generation, special moves and undo, using positions built from square names.
 * sq maps "e4" style names onto the 12-wide board array, play and find replay moves by looking
 * each one up in legalMoves, and position builds a bare position from square and piece pairs. Each
 * test plays moves on a Board, checks squares, move kinds or gameState, and then often calls
 * takeBack and compares with a copy of squares made before.
 */
package lanrator;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest {

	// square index of a name such as "e4"
	static int sq(String name) {
		// Each file and rank is shifted by 2 for the border, and a rank is 12 squares wide, so
		// "e4" gives 4 + 2 + 12 * (3 + 2) = 66.
		return name.charAt(0) - 'a' + 2 + 12 * (name.charAt(1) - '1' + 2);
	}

	// plays moves given as "e2e4" with the board's own legal move of that from and to
	static Board play(Board board, String moves) {
		for (int i = 0; i < moves.length(); i += 4) {
			// The move is found among the legal moves rather than built by hand, so it carries the
			// board's own move kind, such as castling or en passant.
			int move = find(board, sq(moves.substring(i, i + 2)), sq(moves.substring(i + 2, i + 4)));
			assertTrue("illegal " + moves.substring(i, i + 4), move != Board.NONE);
			board.playMove(move);
		}
		return board;
	}

	static int find(Board board, int from, int to) {
		int[] moves = board.legalMoves();
		// The list is read from index 1 through listSize, and the first move with a matching from
		// and to square is returned; for a promotion that is whichever piece comes first.
		for (int i = 1; i <= Board.listSize(moves); i++)
			if (Board.fromSquare(moves[i]) == from && Board.toSquare(moves[i]) == to)
				return moves[i];
		return Board.NONE;
	}

	// a board holding only the pieces given as square, value pairs; White to move
	static Board position(Object[] pieces) {
		Board board = new Board();
		// Only on-board squares are emptied, so the border values of a new Board are left as they
		// are.
		for (int i = 0; i < 144; i++)
			if (board.isOnBoard(i))
				board.squares[i] = Board.EMPTY;
		for (int i = 0; i < pieces.length; i += 2)
			board.squares[sq((String) pieces[i])] = ((Integer) pieces[i + 1]).intValue();
		// reset is called after every piece is in place.
		board.reset();
		return board;
	}

	/**
	 * Queen f7 then leaves the h8 king with no move while it is not in check.
	 */
	static Board stalemateAfterQf7() {
		return position(new Object[] {"h8", new Integer(Board.KING + 1), "g6", new Integer(Board.KING),
				"e7", new Integer(Board.QUEEN)});
	}

	@Test
	public void castlingBothSidesButNotThroughCheck() {
		// The black rook on f8 attacks f1, so castling on the king side is refused while the queen
		// side is allowed.
		Board board = position(new Object[] {"e1", new Integer(Board.UNMOVED_KING), "a1", new Integer(Board.UNMOVED_ROOK), "h1", new Integer(Board.UNMOVED_ROOK),
				"e8", new Integer(Board.UNMOVED_KING + 1), "f8", new Integer(Board.ROOK + 1)});
		int[] before = (int[]) board.squares.clone();

		assertEquals(Board.NONE, find(board, sq("e1"), sq("g1"))); // f1 is attacked
		int move = find(board, sq("e1"), sq("c1"));
		assertEquals(Board.CASTLE_QUEENSIDE, Board.moveKind(move));
		board.playMove(move);
		assertEquals(Board.KING, board.squares[sq("c1")]);
		assertEquals(Board.ROOK, board.squares[sq("d1")]);
		assertEquals(Board.EMPTY, board.squares[sq("a1")]);

		board.takeBack();
		assertArrayEquals(before, board.squares);

		// Removing the rook clears f1, so castling on the king side becomes legal on the restored
		// board.
		board.squares[sq("f8")] = Board.EMPTY;
		board.playMove(find(board, sq("e1"), sq("g1")));
		assertEquals(Board.KING, board.squares[sq("g1")]);
		assertEquals(Board.ROOK, board.squares[sq("f1")]);
		assertEquals(Board.EMPTY, board.squares[sq("h1")]);
	}

	@Test
	public void enPassantTakesThePawnBesideAndComesBack() {
		// Black's double step d7d5 lands beside the white pawn on e5, which makes e5 to d6 en
		// passant.
		Board board = play(new Board(), "e2e4a7a6e4e5d7d5");
		int move = find(board, sq("e5"), sq("d6"));
		assertEquals(Board.EN_PASSANT, Board.moveKind(move));

		board.playMove(move);
		assertEquals(Board.PAWN, board.squares[sq("d6")]);
		assertEquals(Board.EMPTY, board.squares[sq("d5")]);

		board.takeBack();
		assertEquals(Board.PAWN + 1, board.squares[sq("d5")]);
		assertEquals(Board.PAWN, board.squares[sq("e5")]);
		assertEquals(Board.EMPTY, board.squares[sq("d6")]);
		// only just after the double step
		assertEquals(Board.NONE, find(play(board, "h2h3h7h6"), sq("e5"), sq("d6")));
	}

	@Test
	public void promotionOffersFourPiecesAndUndoes() {
		Board board = position(new Object[] {"a7", new Integer(Board.PAWN), "e1", new Integer(Board.KING),
				"e8", new Integer(Board.KING + 1)});
		int[] moves = board.legalMoves();
		int promotions = 0;
		for (int i = 1; i <= Board.listSize(moves); i++)
			if (Board.fromSquare(moves[i]) == sq("a7"))
				promotions++;
		// a8 is empty and b8 holds nothing to take, so all four moves from a7 are the four
		// promotion pieces.
		assertEquals(4, promotions);

		board.playMove(Board.encodeMove(sq("a7"), sq("a8"), Board.QUEEN));
		assertEquals(Board.QUEEN, board.squares[sq("a8")]);
		board.takeBack();
		assertEquals(Board.PAWN, board.squares[sq("a7")]);
		assertEquals(Board.EMPTY, board.squares[sq("a8")]);
	}

	@Test
	public void playMoveSetsCheckMateAndStalemateAndTakeBackRestores() {
		assertEquals(Board.IN_CHECK, play(new Board(), "e2e4f7f6d1h5").gameState);

		Board board = play(new Board(), "f2f3e7e5g2g4");
		int[] before = (int[]) board.squares.clone();
		play(board, "d8h4");
		assertEquals(0, board.gameState);
		assertEquals(0, Board.listSize(board.legalMoves()));
		board.takeBack();
		// takeBack restores the state held before the mating move, not only the squares.
		assertEquals(3, board.gameState);
		assertArrayEquals(before, board.squares);

		board = play(stalemateAfterQf7(), "e7f7");
		assertEquals(2, board.gameState);
		assertEquals(0, Board.listSize(board.legalMoves()));
	}

	@Test
	public void manyQueensGiveMoreMovesThanEighty() {
		Board board = position(new Object[] {"a1", new Integer(Board.KING), "h8", new Integer(Board.KING + 1),
				"b3", new Integer(Board.QUEEN), "c5", new Integer(Board.QUEEN), "f4", new Integer(Board.QUEEN),
				"g6", new Integer(Board.QUEEN)});
		// Four free queens with two kings give more than 80 legal moves, so the move list has to
		// hold that many.
		assertTrue(Board.listSize(board.legalMoves()) > 80);
	}
}
