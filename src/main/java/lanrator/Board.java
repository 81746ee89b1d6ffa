/*
 * Keeps a chess position on a 12x12 mailbox of 144 ints whose two-square border holds OFF_BOARD,
 * so step and slide offsets never leave the array, and generates, plays and takes back moves on
 * it. Each piece value is an even type plus its color (0 white, 1 black), with 100 added while a
 * king or rook has not moved. Moves are ints packing from, to and a kind. pseudoLegalMoves builds
 * move lists, and legalMoves filters them by playing each with makeMove and undoing it with
 * unmakeMove, which reads the ply-indexed history rings that makeMove fills. playMove and takeBack
 * wrap the same pair and refresh gameState.
 */
package lanrator;

class Board {

	/**
	 * Indexed by file + 12 * rank, with files and ranks 2 to 9 forming the playing area, so a1 is
	 * 26 and h8 is 117.
	 */
	int  squares[];
	static final int BISHOP = 10;
	static final int BLACK = 1;
	static final int CASTLE_QUEENSIDE = 7;
	static final int CASTLE_KINGSIDE = 5;
	static final int IN_CHECK = 1;
	static final int NORMAL_MOVE = 0;
	static final int PAWN = 2;
	static final int EN_PASSANT = 3;
	int[] moveCounts;
	/**
	 * Unmoved flags are 100 plus KING or ROOK; makeMove strips the 100 on a piece's first move,
	 * and castling needs it still set.
	 */
	static final int UNMOVED_KING = 114;
	static final int UNMOVED_ROOK = 106;
	static final int KING = 14;
	static final int KNIGHT = 8;
	static final int NONE = 0;
	static final int PAWN_DOUBLE_RANK = 3;
	/**
	 * Border marker; it is also added to a stored capture in capturedPieces to flag a first move,
	 * since any on-board square value stays far below 8000.
	 */
	static final int OFF_BOARD = 8888;
	static final int QUEEN = 12;
	static final int ROOK = 6;
	/**
	 * colorAt on an empty square yields -1 % 2 = -1, which equals EMPTY, and pieceType yields 0.
	 */
	static final int EMPTY = -1;
	static final int WHITE = 0;
	/**
	 * Offsets in the 12-wide array: plus or minus 11 and 13 are diagonal steps, 12 a rank step and
	 * 1 a file step.
	 */
	static final int[] DIAGONAL_OFFSETS = {13,-13,11,-11};
	static final int[] KING_OFFSETS = {-1,1,-13,-12,-11,13,12,11};
	public int status = NONE;
	int ply;
	static int maxListSize = 323; // 9 queens, 2 rooks, 2 bishops, 2 knights and a king move at most 323 ways
	static final int[] KNIGHT_OFFSETS = {-10,10,-14,14,-23,23,-25,25};
	/**
	 * Together with capturedPieces, a ring indexed by ply % historyLength holding the move played
	 * at each ply and the square value it replaced; only the last 64 plies can be undone.
	 */
	int[] moveHistory;
	static int historyLength = 64;
	static final int[] ORTHOGONAL_OFFSETS = {1,-1,12,-12};
	
	/**
	 * 3 while play goes on and IN_CHECK (1) when the side to move is in check; playMove sets 0 or
	 * 2 when no legal move is left, in check or not, and pseudoLegalMoves returns nothing unless
	 * it is 1 or 3.
	 */
	int gameState;
	int[] capturedPieces;
	
	/**
	 * Copies the squares, both history rings, ply and gameState, so moves can be played and undone
	 * on the copy without touching the original.
	 */
	Board(Board copied) {
		squares = new int[144];
		for (int i = 0; i < 144; i++) {
			squares[i] = copied.squares[i];
		}
		moveHistory = new int[historyLength];
		capturedPieces = new int[historyLength];

		for (int i = 0; i < historyLength; i++) {
			moveHistory[i] = copied.moveHistory[i];
			capturedPieces[i] = copied.capturedPieces[i];
		}
			ply = copied.ply;
			gameState = copied.gameState;
	}
			
	
	/**
	 * Filling every square with OFF_BOARD first lets setupInitialPosition write only the 64
	 * playing squares while the border stays marked.
	 */
	Board() {

		squares = new int[144];
		moveCounts = new int[144];

		for (int i = 0; i < 144; i++)
			squares[i] = OFF_BOARD;

		setupInitialPosition();
		
		moveHistory = new int[historyLength];
		capturedPieces = new int[historyLength];
	}
	
	
    /**
     * Slot 0 holds the count and moves sit at 1..count; the warning prints once the count has
     * reached maxListSize, before the write.
     */
    static void appendMove(int[] moves, int move) {
    	if (moves[0] >= maxListSize)
    		System.out.println("list overflow, raise maxlistsize.");
		moves[0]++;
		moves[moves[0]] = move;
    }
	
    /**
     * Adds a move to each of the first eight targets that is on the board and not the mover's
     * color, so empty squares (-1) and enemy pieces both qualify; offsets needs at least eight
     * entries.
     */
    void addStepMoves(int[] moves, int clr, int from, int[] offsets) {
		for (int i = 0; i < 8; i++)
			if (isOnBoard(from + offsets[i]) && colorAt(from + offsets[i]) != clr)
				appendMove(moves, encodeSimpleMove(from,from + offsets[i]));
	}
    
	
/**
 * White pawns move +12 and promote from rank 8, black pawns move -12 and promote from rank 3.
 * Example: a white pawn on e2 (42) is on PAWN_DOUBLE_RANK, so with 54 and 66 empty it gets 42 to
 * 54 and 42 to 66.
 */
void addPawnMoves(int[] moves,int color,int pos) {
	
	int direction,promotionRank,doubleStepRank;
	if (color == WHITE) {
		direction = 12;
		doubleStepRank = PAWN_DOUBLE_RANK;
		promotionRank = PAWN_DOUBLE_RANK + 5;
	}
	else {
		direction = -12;
		doubleStepRank = PAWN_DOUBLE_RANK + 5;
		promotionRank = PAWN_DOUBLE_RANK;

	}
	
	if (pos / 12 == promotionRank) {
		if (colorAt(pos+direction) == EMPTY)
			addPromotions(moves, pos, pos + direction);
		if (isOnBoard(pos+direction+1) && colorAt(pos+direction+1)== 1-color)
			addPromotions(moves, pos, pos + direction+1);
		if (isOnBoard(pos+direction-1) && colorAt(pos+direction-1)== 1-color)
			addPromotions(moves, pos, pos + direction-1);
		// Returning here keeps a pawn about to promote from also getting plain, non-promoting
		// moves.
		return; }
	
	if (colorAt(pos + direction) == EMPTY) {
		appendMove(moves, encodeSimpleMove(pos, pos + direction));
		if (pos / 12 == doubleStepRank) {
			// The double step is tried only after the single step square was found empty, since it
			// is nested inside that check.
			if (colorAt(pos + 2 * direction) == EMPTY)
				appendMove(moves, encodeSimpleMove(pos, pos + 2 * direction));
		}
	}
	
	if (isOnBoard(pos + direction + 1) && colorAt(pos + direction + 1) == 1-color)
		appendMove(moves, encodeSimpleMove(pos,pos + direction + 1));
		if (isOnBoard(pos + direction - 1) && colorAt(pos + direction - 1) == 1-color)
			appendMove(moves, encodeSimpleMove(pos,pos + direction - 1));
	
}
/**
 * Walks at most seven steps in one direction, stopping before the mover's own piece or the border
 * and right after adding a capture.
 */
void addSlideMoves(int[] moves, int c, int from, int direction) {
		
		int to=from;
		for (int i = 0; i < 7;i++) {
			to += direction;
			if (!(isOnBoard(to)) || colorAt(to) == c)
				break;
			appendMove(moves, encodeSimpleMove(from,to));
			if (colorAt(to) == 1-c)
				break;
		}
	}
	/**
	 * Looks outward from square for attackers of the given color: knight and king offsets are
	 * symmetric, each slider ray is decided by its first occupied square, and pawns are sought on
	 * the two diagonal squares behind square. Unmoved kings and rooks count because pieceType
	 * drops the 100.
	 */
	boolean isAttacked(int square,int color) {
		// knights and kings
		
		for (int i = 0; i < 8; i++)
			if (isOnBoard(square+KNIGHT_OFFSETS[i]) && pieceType(square+KNIGHT_OFFSETS[i]) == KNIGHT && colorAt(square+KNIGHT_OFFSETS[i]) == color)
				return true;
		for (int i = 0; i < 8; i++)
			if (isOnBoard(square+KING_OFFSETS[i]) && pieceType(square+KING_OFFSETS[i]) == KING && colorAt(square+KING_OFFSETS[i]) == color)
				return true;
		// rooks, bishops and queens
		
		for (int i = 0; i < 4; i++) {
			int target = square;
			for (int j = 0; j < 7; j++) {
				target += ORTHOGONAL_OFFSETS[i];
				if (!(isOnBoard(target)))
					break;
				if (colorAt(target) == EMPTY)
					continue;
				if ((colorAt(target) == color) && (pieceType(target) == ROOK || pieceType(target) == QUEEN))
					return true;
				break;
			}
			
			target = square;
			for (int j = 0; j < 7; j++) {
				target += DIAGONAL_OFFSETS[i];
				if (!(isOnBoard(target)))
					break;
				if (colorAt(target) == EMPTY)
					continue;
				if ((colorAt(target) == color) && (pieceType(target) == BISHOP || pieceType(target) == QUEEN))
					return true;
				break;
			}
			
		}
		
		// pawns
		int direction = (color == WHITE) ? -1 : 1;
		// White pawns attack upward, so a white attacker sits at square - 11 or square - 13, a
		// black one at square + 11 or + 13.
		int target = square + direction * 11;
		for (int i = 0; i < 2; i++) {
			// An off-board candidate is skipped, but the second diagonal is still tried.
			if (!(isOnBoard(target))) {
				target = square + direction * 13;
				continue;
			}
			if ((pieceType(target) == PAWN) && (colorAt(target) == color))
				return true;
			target = square + direction * 13;
		}
		
		return false;
	}
	/**
	 * Returns false when the king of that color is not on the board.
	 */
	boolean isInCheck(int color)
	{
	    int k = findKing(color);
		
		if (k == -1)
			return false; // no king on the board
		
		return isAttacked(k,1-color);
		
	}
	/**
	 * Removes in constant time by moving the last entry into index, so order is not kept and the
	 * caller must recheck the same index.
	 */
	static void removeMove(int[] moves, int index) {
		moves[index] = moves[moves [0]]; //replace removed move with last one
		moves[0]--; //decrement list size
		
	}
	void makeMove(int move) {
		
		// NONE is 0, which would be a move from border square 0 to itself, so it never clashes
		// with a real move; it is recorded as a null move that only flips the side to move.
		if (move == NONE) {
			pushHistory(move,EMPTY,false);
			++ply;
			return;
		    }
		
		int i = fromSquare(move);
		int j = toSquare(move);
		int x = moveKind(move);
		boolean firstMove = false;
		// values above 100 mark a piece that has not moved yet
		if (squares[i] > 100 ) {
			// firstMove lets unmakeMove put the 100 back.
			firstMove = true;
			squares[i] = squares[i] - 100;
		}
		int captured = squares[j];
		squares[j] = squares[i];
		squares[i] = EMPTY;
		
		// The pawn taken en passant sits on the target's file and the origin's rank. Example: a
		// white pawn on e5 (78) capturing to d6 (89) clears 89 % 12 + 12 * 6 = 77, the pawn on d5.
		if (x == EN_PASSANT)
			squares[j % 12 + (12 * (i / 12))] = EMPTY;
		
		else if ( x == CASTLE_KINGSIDE) {
			// Kingside, the king goes from file 6 to 8 and the rook from file 9 to 7; sideToMove()
			// is still the mover because ply is raised only at the end, and the rook lands without
			// its unmoved flag.
			squares[i - i % 12 + 9] = EMPTY;
			squares[i - i % 12 + 7] = ROOK + sideToMove();	
			}
		else if (x == CASTLE_QUEENSIDE) {
			// Queenside, the rook goes from file 2 to file 5, beside the king on file 4.
			squares[i - i % 12 + 2] = EMPTY;
			squares[i - i % 12 + 5] = ROOK + sideToMove();
		}
		else if (x != NORMAL_MOVE)
			squares[j]= x + sideToMove(); //pawn promotion
		// History is written under the old ply before it is raised, matching unmakeMove, which
		// lowers ply before reading.
		pushHistory(move, captured,firstMove);
		++ply;
		
	}
	/**
	 * Example: an unmoved king moving to an empty square stores -1 + 8888 = 8887, which
	 * lastMoveWasFirstMove sees as above 8000 and capturedPiece turns back into -1.
	 */
	void pushHistory(int move, int captured,boolean firstMove) {
		moveHistory[ply % historyLength] = move;
		if (firstMove) // offset marks that the moved piece had not moved before
			capturedPieces[ply % historyLength] = captured + OFF_BOARD;
		else
			capturedPieces[ply % historyLength] = captured;
	}
	boolean isMarked(int i) {
		return squares[i] > 100;
	}
	/**
	 * Reads the entry for the current ply, so it is meaningful only after unmakeMove has lowered
	 * ply.
	 */
	int capturedPiece() {
		int temp = capturedPieces[ply % historyLength];
		return (temp < 8000) ? temp:(temp - OFF_BOARD);
	}
	/**
	 * Undoes the last move or null move from the history rings; at ply 0 it does nothing.
	 */
	void unmakeMove() {
		
		if (ply == 0)
			return;
		
		// ply must drop first because makeMove stored the history under the ply from before it was
		// raised.
		--ply;
		int move = moveAt(ply);
		
		if (move == NONE)
			return;
		
		int i = fromSquare(move);
		int j = toSquare(move);
		int x = moveKind(move);
		// A promoted piece comes back here as the new piece and is replaced by a pawn at the end.
		squares[i] = squares[j];
		
        squares[j] = capturedPiece();	
		if (lastMoveWasFirstMove()) 
			squares[i] += 100;

		// sideToMove() names the mover again, so the restored en passant pawn gets the opposite
		// color.
		if (x == EN_PASSANT)
			squares[j % 12 + (12 * (i / 12))] = PAWN + (1 - sideToMove());

		else if (x == CASTLE_KINGSIDE) {
			squares[i - i % 12 + 7] = EMPTY;
			// Castling only happens with an unmoved rook, so the rook goes back with its flag.
			squares[i - i % 12 + 9] = UNMOVED_ROOK + sideToMove();
		}
		else if (x == CASTLE_QUEENSIDE) {
			squares[i - i % 12 + 5] = EMPTY;
			squares[i - i % 12 + 2] = UNMOVED_ROOK + sideToMove();

		}
		else if (x != NORMAL_MOVE)
			squares[i] = PAWN + sideToMove();

	}
	/**
	 * Meant for right after makeMove: ply has been raised, so 1 - sideToMove() is the side that
	 * just moved, and the result says whether its own king is attacked.
	 */
	boolean leavesKingInCheck() {
		
		return isInCheck(1 - sideToMove());
	}
	/**
	 * Rejects indexes outside 0..143 as well as border squares.
	 */
	boolean isOnBoard(int i) {
		if (i < 0 || i >= (12 * 12))
			return false;
		return squares[i] != OFF_BOARD;
		
	}
	/**
	 * Each pseudo-legal move is played, tested and undone; a rejected move is swapped out by
	 * removeMove, so i stays put to test the entry moved in.
	 */
	int[] legalMoves() {
		int[] moves = pseudoLegalMoves();
		int i = 1;
		while (i <= listSize(moves)) {
			makeMove(moves[i]);
			boolean leavesCheck = leavesKingInCheck();
			unmakeMove();
			if (leavesCheck)
				removeMove(moves,i);
			else
				i++;
			
		}
		
		return moves;
	}
	/**
	 * Moves may leave the mover's king in check; castling alone checks that the king's origin,
	 * passing and end squares are not attacked.
	 */
	int[] pseudoLegalMoves() {
		
		int[] moves = newMoveList();
		
		// no moves once the game has ended
		if (gameState != 3 && gameState != 1)
			return moves;
		
		int color = sideToMove();
		for (int i = 0; i < 12*12; i++)
		{
			if (!isOnBoard(i))
				continue;
			if (colorAt(i) != sideToMove())
				continue;
			
			// Matching by pieceType lets unmoved rooks and kings (106 and 114 plus color) move
			// like ordinary ones.
			switch (pieceType(i)) {
			
			case PAWN:
				addPawnMoves(moves, color, i);
				break;
			case KNIGHT:
				addStepMoves(moves, color, i,KNIGHT_OFFSETS);
				break;
			case ROOK:
				for (int j = 0; j < 4; j++)
					addSlideMoves(moves, color,i, ORTHOGONAL_OFFSETS[j]);
				break;
			case BISHOP:
				for (int j = 0; j < 4; j++)
					addSlideMoves(moves, color,i, DIAGONAL_OFFSETS[j]);
				break;
			case QUEEN:
				for (int j = 0; j < 4; j++) {
						addSlideMoves(moves, color,i, ORTHOGONAL_OFFSETS[j]);
						addSlideMoves(moves, color,i, DIAGONAL_OFFSETS[j]);	
					}	
				break;
			case KING:
				addStepMoves(moves, color,i, KING_OFFSETS);
				break;

			}
		}
			
		//castling
		
		int home = color == WHITE ? 24 : 108;
		
		// home is the first index of the mover's back rank (24 or 108), so home + 6 is the king's
		// start and home + 2 and home + 9 the rooks'.
		if (isMarked(home + 6)) {
			//king still unmoved
			//queenside castling
			if (isMarked(home + 2)  &&
				colorAt(home + 3) == EMPTY &&
				colorAt(home + 4) == EMPTY &&
				colorAt(home + 5) == EMPTY &&
				!isAttacked(home + 4,1-color)  && //end square
				!isAttacked(home + 5,1-color)  && //passing square	
				!isAttacked(home + 6,1-color))    //originating square      
				appendMove(moves,encodeMove(home + 6, home + 4, CASTLE_QUEENSIDE));
			//kingside castling
			if (isMarked(home + 9) &&
				colorAt(home + 7) == EMPTY &&
				colorAt(home + 8) == EMPTY &&
				!isAttacked(home + 6, 1-color) &&
				!isAttacked(home + 7, 1-color) &&
				!isAttacked(home + 8, 1-color)) 
	
				appendMove(moves,encodeMove(home + 6, home + 8, CASTLE_KINGSIDE));	
		}

		//en passant
		if (ply != 0 ) {
			// direction is the current side's pawn step; an opponent's double step moves by -2 *
			// direction.
			int direction = (color == WHITE) ? 12 : -12;
			
			// Example: after black d7 to d5 (101 to 77) with white to move, 101 - 77 = 24 = 2 *
			// 12, and a white pawn on 78 gets an en passant move to 89. A null move decodes to
			// square 0, whose pieceType is 88, so it never matches.
			int lastMove = moveAt(ply - 1);
			int lastDest = toSquare(lastMove);
			int lastStart = fromSquare(lastMove);
			//is last move a pawn 2 square advance?
			if (pieceType(lastDest) == PAWN && (lastStart - lastDest == 2 * direction)) {
				//is there a rightside pawn of the current color?
				if ((isOnBoard(lastDest + 1)) && (pieceType(lastDest + 1) == PAWN) 
					&& (colorAt(lastDest + 1) == color) && colorAt(lastDest + direction) == EMPTY)
					appendMove(moves, encodeMove(lastDest + 1, lastDest + direction, EN_PASSANT));
					//is there a leftside pawn of the current color?
				if ((isOnBoard(lastDest - 1)) && colorAt(lastDest - 1) == color &&
					pieceType(lastDest - 1) == PAWN && colorAt(lastDest + direction) == EMPTY)
					appendMove(moves, encodeMove(lastDest - 1, lastDest + direction, EN_PASSANT));
				
			}
		}	
		return moves;
	}
	static int toSquare(int move) {
		return move / (12 * 12) % (12 * 12);
	}
	static int fromSquare(int move) {
		return move %(12 * 12);
	}
	static int moveKind(int move) {
		return move / (12 * 12 * 12 * 12);

	}
	static int[] newMoveList() {
		int[] moveList = new int[maxListSize+1];
		moveList[0] = 0;
		return moveList;
	}
	/**
	 * Packs from + 144 * to + 144 * 144 * kind; fromSquare, toSquare and moveKind undo it with %
	 * 144, / 144 % 144 and / 20736. Example: e2 to e4 is 42 + 144 * 66 = 9546.
	 */
	static int encodeMove(int from, int to, int kind) {
		
		return from + 12 * 12 * (to + 12 * 12 * kind);
	}
	/**
	 * Same as encodeMove with kind NORMAL_MOVE (0).
	 */
	static int encodeSimpleMove(int from,int to) {
		return from + 12*12*to;
	}
	
	/**
	 * Adds four moves, queen, knight, rook, bishop, each with the piece type as its kind.
	 */
	static  void addPromotions(int[] moves,int from,int to) {
		
		int[] p = {QUEEN,KNIGHT,ROOK,BISHOP};
		for (int i = 0; i < 4; i++) {
			appendMove(moves, encodeMove(from, to,p[i]));
		}
	}
	/**
	 * Sets ply to 0 without touching squares or history, then recomputes gameState for the side to
	 * move at ply 0.
	 */
	void reset() {
		ply = 0;
		if (isInCheck(sideToMove()))
			gameState = IN_CHECK;
		else
			gameState = 3;
	}
	void setupInitialPosition() {
	
		// files 2-9 form the real board; index / 12 gives the row

		for (int file = 2; file < 10; file++) {
			
			// load pieces
			
			for (int rank = PAWN_DOUBLE_RANK + 1; rank < PAWN_DOUBLE_RANK + 5; rank++)
				squares[file + 12 * rank] = EMPTY;
			
			// Indexed by file - 2, so the queen lands on file 5 and the flagged king on file 6.
			int backRank[] = {UNMOVED_ROOK,KNIGHT,BISHOP,QUEEN,UNMOVED_KING,BISHOP,KNIGHT,UNMOVED_ROOK};
			
			// White's back rank is rank 2 and its pawns rank 3; black mirrors this on ranks 9 and
			// 8.
			squares[file + 24] = backRank[file-2] + WHITE;
			squares[file + 108] = backRank[file-2] + BLACK;
			squares[file + 36] = PAWN + WHITE;
			squares[file + 96] = PAWN + BLACK;
			
		}
		ply = 0;
		gameState = 3; 
		
		
	}
	/**
	 * After the move, a side with legal moves gets IN_CHECK or 3, and one without gets 0 if in
	 * check and 2 if not; the first else binds to the inner check and the second to the outer size
	 * test.
	 */
	void playMove(int move) {
		makeMove(move);
		if (listSize(legalMoves()) > 0)
		if (isInCheck(sideToMove()))
			gameState = IN_CHECK;
		else
			gameState = 3;
		else if (isInCheck(sideToMove()))
			gameState = 0;
		else
			gameState = 2;
	}
	/**
	 * Only chooses between IN_CHECK and 3.
	 */
	void takeBack() {
		unmakeMove();
		if (isInCheck(sideToMove()))
			gameState = IN_CHECK;
		else
			gameState = 3;
	}
	static int listSize(int[] list) {
		
		return list[0];
	}
	/**
	 * Drops the 100 flag and the color bit: 115 gives 15 - 1 = 14 (KING), EMPTY gives 0 and
	 * OFF_BOARD gives 88.
	 */
	int pieceType(int square) {
		return squares[square] % 100 - (squares[square] % 2);
	}
	/**
	 * Border and out-of-range squares report 0, the same as WHITE, so callers test isOnBoard first
	 * where that matters.
	 */
	int colorAt(int square) {
		
		if (!isOnBoard(square))
			return 0;
		return squares[square] % 2;
	}
	/**
	 * White moves at even plies, so white is to move at ply 0.
	 */
	int sideToMove() {
		return ply % 2;
	}
	
	
	/**
	 * Like capturedPiece, reads the entry for the current ply after unmakeMove has lowered it.
	 */
	boolean lastMoveWasFirstMove() {
		return capturedPieces[ply % historyLength] > 8000;
	}
	
	/**
	 * Only the latest 64 plies are kept; older ones are overwritten.
	 */
	int moveAt(int i) {
		return moveHistory[i % historyLength];
	}
	
	/**
	 * Linear scan for the king with or without its unmoved flag; returns -1 when none is found.
	 */
	int findKing(int color) {
		int i;
		int king = KING + color;
		int unmovedKing = UNMOVED_KING + color;

		for (i = 0; i < (12 * 12); i++) {
		if ((squares[i] == king) || (squares[i] == unmovedKing))
			break;
		}	
		if (i == (12 * 12))
			return -1; //king not on board
		
		return i;
	}
}
