/*
 * Picks a move for the side to move on a copy of a Board, first from an opening book and otherwise
 * by a negamax alpha-beta search whose scores are from the mover's view. The root and plies below
 * searchDepth try every legal move, ordered by scoreMoves and a descending quicksort. From there
 * alphaBeta only tries captures and promotions scoring at least 50, plus a null move. At
 * quiescenceDepth, quiesce stands pat on evaluate and searches only recaptures onto the last
 * move's square. All search methods play and undo moves on the shared board field, so each must
 * undo what it plays before returning.
 */
package lanrator;

import java.util.Random;

class Searcher {

	/**
	 * Scores lie within -INFINITY..INFINITY; a mated side scores -CHECKMATE_SCORE at every depth.
	 */
	final static int INFINITY = 65536;
	final static int CHECKMATE_SCORE = INFINITY-2;
	final static int ALMOST_INFINITY = INFINITY-1;
	SearchListener listener;

	static int quiescenceDepth = 6;
	static int searchDepth = 2;
	public int nodeCount;
	Board board;
	Board rootBoard;
	/**
	 * Pawn bonus per square from white's view, built once by initTables and shared by all
	 * instances.
	 */
	static int[] squareBonus;
	// opening book squares a1, b1, .. h1, a2, .. h8
	static final String BOOK_SQUARES = "ABCDEFGHIJKLMNOPQRSTUVWXabcdefghijklmnopqrstuvwx0123456789YZyz*+";
	Random random = new Random();

	/**
	 * Only stores the board; bestMove searches a copy, so the caller's board is not changed by a
	 * search.
	 */
	Searcher(Board board, SearchListener listener) {
 	  initTables();	
 	  rootBoard = board;
 	  this.listener = listener; 
	}
	
	/**
	 * Returns NONE when there is no book move and no legal move. The first root move is always
	 * taken and a later one only on a strictly higher score; each child gets beta -a, so it can
	 * cut off once it cannot beat the best so far.
	 */
	int bestMove() {

		board = new Board(rootBoard);

		int best = bookMove();
		if (best != Board.NONE)
			return best;

		int[] moves = orderedLegalMoves();
		int a = -INFINITY;

		for (int i = 1; i <= Board.listSize(moves); i++) {

			listener.thinking();
			this.board.makeMove(moves[i]);
			int score = -searchMoves(-INFINITY, -a, 1);
			this.board.unmakeMove();

			if (best == Board.NONE || score > a) {
				a = score;
				best = moves[i];
			}
		}
		return best;
	}

	/**
	 * Reads the book as ';'-ended lines of tokens, stopping where a line starts with "- -". A line
	 * whose first board.ply tokens equal the moves played (kind stripped by % 144 * 144) offers
	 * its next token; one candidate is picked at random and matched against the legal moves by
	 * from and to, which restores its kind, for example castling.
	 */
	int bookMove() {

		String book = new ConstantsHolder().packedData;
		int[] nextMoves = Board.newMoveList();
		int pos = 0;

		while (!book.startsWith("- -", pos)) {
			int end = book.indexOf(';', pos);
			int ply = 0;
			// follow the line while it is the game played so far
			while (pos < end && ply < board.ply && bookToken(book, pos, ply) == board.moveAt(ply) % (144 * 144)) {
				pos += bookTokenLength(book, pos);
				ply++;
			}
			if (pos < end && ply == board.ply)
				Board.appendMove(nextMoves, bookToken(book, pos, ply));
			pos = end + 1;
		}
		if (Board.listSize(nextMoves) == 0)
			return Board.NONE;

		// nextInt(n) gives 0..n-1, so adding 1 indexes entries 1..n.
		int next = nextMoves[1 + random.nextInt(Board.listSize(nextMoves))];
		int[] moves = board.legalMoves();
		for (int i = 1; i <= Board.listSize(moves); i++)
			if (moves[i] % (144 * 144) == next)
				return moves[i];
		return Board.NONE;
	}

	// from + 144 * to of the book move at pos, played at ply
	int bookToken(String book, int pos, int ply) {
		// The parity of ply gives the side, so '!' and '=' become that side's king moving from
		// file 6 to 8 or to 4, the way castling moves are stored.
		int home = ply % 2 == Board.WHITE ? 24 : 108;
		if (book.charAt(pos) == '!')
			return Board.encodeSimpleMove(home + 6, home + 8);
		if (book.charAt(pos) == '=')
			return Board.encodeSimpleMove(home + 6, home + 4);
		return Board.encodeSimpleMove(bookSquare(book.charAt(pos)), bookSquare(book.charAt(pos + 1)));
	}

	int bookTokenLength(String book, int pos) {
		return book.charAt(pos) == '!' || book.charAt(pos) == '=' ? 1 : 2;
	}

	/**
	 * Index i maps to rank i / 8 + 2 and file i % 8 + 2, so index 0 gives 26 and index 63 gives
	 * 117.
	 */
	int bookSquare(char c) {
		int i = BOOK_SQUARES.indexOf(c);
		return 12 * (i / 8 + 2) + i % 8 + 2;
	}

	/**
	 * Adds up each side's material, or for pawns a square bonus read at 143 - i for black so both
	 * sides share white's table, minus 20 when the pawn has its own pawn 12 squares higher.
	 * Returns white minus black, negated when black is to move.
	 */
	int evaluate() {
		
		int[] score = new int[2];
		
		for (int r = 2; r < 10; r++)
			for (int f = 2; f < 10; f++) {
					int i = 12 * r + f;
					int c = board.colorAt(i);
					if (c == Board.EMPTY)
						continue;
					switch (board.pieceType(i)) {
					case Board.PAWN:
						if (c == Board.WHITE)
							score[c] += squareBonus[i];
						else
							score[c] += squareBonus[143 - i];

						if (board.squares[i + 12] == Board.PAWN + c)
							score[c] -= 20;
						break;
					case (Board.KNIGHT):
						score[c] += 280;
						break;
					case (Board.BISHOP):
						score[c] += 300;
						break;
					case (Board.ROOK):
						score[c] += 500;
						break;
					case (Board.QUEEN):
						score[c] += 900;
						break;
					case (Board.KING):
						score[c] += 3200;
						break;
					}

			}
		score[0] -= score[1];

		return board.sideToMove() == Board.WHITE ? score[0]:-score[0];
	
	}

	
	/**
	 * Builds scores parallel to moves: the value of the piece on the target (0 if empty), 110 for
	 * en passant, 20 and 16 for castling, and the promoted piece's value for promotions.
	 */
	int[] scoreMoves(int[] moves) {
		int[] scoreList = new int[Board.listSize(moves) + 1];

		scoreList[0] = Board.listSize(moves);
		for (int i = 1; i <= Board.listSize(moves); i++) {
			
			if (moves[i] == Board.NONE)
				scoreList[i] = 0;

			else {

				int kind = Board.moveKind(moves[i]);
				
				if (kind == Board.NORMAL_MOVE)
					scoreList[i] = pieceValue(this.board.pieceType(Board.toSquare(moves[i])));

				else if (kind == Board.EN_PASSANT)
					scoreList[i] = 110;

				else if (kind == Board.CASTLE_KINGSIDE)
					scoreList[i] = 20;

				else if (kind == Board.CASTLE_QUEENSIDE)
					scoreList[i] = 16;

				else
					scoreList[i] = pieceValue(kind);
			}

		}
		return scoreList;
	}

	/**
	 * Below searchDepth, every legal move is tried, and a position with none scores as mate or
	 * stalemate; deeper plies go to alphaBeta. Returns as soon as a score exceeds b, otherwise the
	 * raised alpha.
	 */
	int searchMoves(int a, int b, int ply) {

		if (ply < searchDepth) {
		
			this.nodeCount++;

			int[] moves = orderedLegalMoves();
			
			if (Board.listSize(moves) == 0) {
				if (this.board.isInCheck(this.board.sideToMove()))
					return -CHECKMATE_SCORE;

				return 0; // stalemate
			}
			for (int i = 1; i <= Board.listSize(moves); i++) {

				this.board.makeMove(moves[i]);
				int score = -searchMoves(-b, -a, ply + 1);
				this.board.unmakeMove();

				if (score > b)
					return score;

				if (score > a)
					a = score;
			}
			return a;
		}
		return alphaBeta(a, b, ply);

	}

	/**
	 * Keeps pseudo-legal moves that land on the last move's destination and appends NONE, so the
	 * side may also decline to recapture.
	 */
	int[] recaptureMoves() {

		int[] moves = this.board.pseudoLegalMoves();

		int targetSquare = Board.toSquare(this.board.moveAt(this.board.ply - 1));

		int i = 1;
		while (i <= Board.listSize(moves))
			if (Board.toSquare(moves[i]) != targetSquare)
				Board.removeMove(moves, i);
			else
				i++;

		Board.appendMove(moves, Board.NONE);

		return moves;
	}

	/**
	 * Selective plies: only safeMoves are tried, so quiet moves are skipped until quiescenceDepth
	 * hands over to quiesce.
	 */
	int alphaBeta(int a, int b, int ply) {
		
		nodeCount++;
		if (ply >= quiescenceDepth)
			return quiesce(a, b);
			
		int[] moves = safeMoves();
 
		for (int i = 1; i <= Board.listSize(moves); i++) {
			
		    this.board.makeMove(moves[i]);
			
			int score = -alphaBeta(-b, -a, ply + 1);
			
            this.board.unmakeMove();
			
			if (score > b)
				return score;
			
			if (score > a) 
			   a = score;
			
		}
		return a;
	}

	int quiesce(int a, int b) {

		// Moves reaching here are pseudo-legal, so a position where the side that just moved left
		// its king attacked scores INFINITY here and -INFINITY for that move in the parent.
		if (this.board.leavesKingInCheck())
			return INFINITY;

		int targetSquare = Board.toSquare(this.board.moveAt(this.board.ply - 1));

		// Stand pat: the side to move can settle for the static score.
		int score = evaluate();

		if (score > b)
			return score;

		if (score > a)
			a = score;

		if (this.board.isAttacked(targetSquare, this.board.sideToMove())) {
			// keep searching while the square of the last move can be
			// recaptured
			int[] moves = recaptureMoves();
			for (int i = 1; i <= Board.listSize(moves); i++) {
				this.board.makeMove(moves[i]);
				int x = -quiesce(- b, -a);
				this.board.unmakeMove();
				if (x > b)
					return x;
				if (x > a)
					a = x;

			}

		}
		return a;
	}

	int[] orderedLegalMoves() {

		int[] moves = this.board.legalMoves();
		int[] scores = scoreMoves(moves);
		sortMoves(moves, scores);

		return moves;
	}

	/**
	 * Keeps pseudo-legal moves scoring at least 50, which are captures of a pawn or better, en
	 * passant and promotions, then appends NONE as a pass; castling and quiet moves drop out.
	 */
	int[] safeMoves() {

		int[] moves = this.board.pseudoLegalMoves();
		int[] scores = scoreMoves(moves);

		int i = 1;
		while (i <= Board.listSize(moves)) {
			if (scores[i] < 50)
				Board.removeMove(moves, i);
			else
				i++;
		}
		Board.appendMove(moves, Board.NONE);
		return moves;

	}

	/**
	 * Ranks rise by 5 per row, rows 7 and 8 (indexes 84 to 107) get 160 and 240, and the four
	 * central squares 180. Example: e2 (42) gets 100 + 5 * (40 / 12) = 115.
	 */
	static void initTables() {
		if (squareBonus != null)
			return;

		squareBonus = new int[144];

		for (int i = 0; i < 144; i++)
			squareBonus[i] = 100 + 5 * ((i - 2) / 12);

		for (int f = 0; f < 12; f++) {
			squareBonus[96 + f] = 240;
			squareBonus[84 + f] = 160;
		}
		squareBonus[65] = squareBonus[66] = squareBonus[77] = squareBonus[78] = 180;

	}

	/**
	 * Hoare partition around scores[p] that keeps larger scores on the left, so quickSortRange
	 * sorts in descending order, and moves are swapped in step with scores.
	 */
	int partition(int[] moves, int[] scores, int p, int r) {
		int pivot = scores[p];
		int i = p - 1;
		int j = r + 1;

		while (true) {
			do {
				j--;
			} while (scores[j] < pivot);

			do {
				i++;
			} while (scores[i] > pivot);

			if (i < j)
				swapEntries(moves, scores, i, j);

			else
				return j;
		}

	}

	void quickSortRange(int[] moves, int []scores, int a, int b) {

		if (a < b) {
			int q = partition(moves, scores, a, b);
			quickSortRange(moves, scores, a, q);
			quickSortRange(moves, scores, q + 1, b);

		}
	}

	/**
	 * Sorts entries 1..count; slot 0 of both arrays is left alone.
	 */
	void sortMoves(int[] moves, int[] scores) {
		quickSortRange(moves, scores, 1, Board.listSize(moves));

	}

	void swapEntries(int[] moves, int[] scores, int i, int j) {
		int temp = moves[i];
		moves[i] = moves[j];
		moves[j] = temp;
		temp = scores[i];
		scores[i] = scores[j];
		scores[j] = temp;
	}

	/**
	 * Values used for move ordering; kind 0 and empty squares give 0.
	 */
	int pieceValue(int piece) {
		if (piece == Board.PAWN)
			return 105;

		if (piece == Board.KNIGHT)
			return 300;

		if (piece == Board.ROOK)
			return 500;

		if (piece == Board.QUEEN)
			return 900;

		if (piece == Board.BISHOP)
			return 320;

		if (piece == Board.KING)
			return 3200;

		return 0;
	}

}
