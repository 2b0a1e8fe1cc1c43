import java.util.Random;

/**
 * Packed deck of cards with rank up to 15, suit up to 3, and facing up to 1.
 */
class Deck {
	/**Array of cards in deck.*/
	protected byte[] cards;
	/**Number of cards in deck.*/
	protected int count;
	/**Current array length. Always a multiple of 13.*/
	protected int capacity = 0;
	static Random random = new Random();

	Deck() {
		count = 0;
		ensureCapacity(0);
	}

	/**
	 * Populates deck and shuffles.
	 * Order of cards before shuffling is not random.
	 * Obsoletes any previous cards.
	 */
	public void fill(int numberOfJokers) {
		if (numberOfJokers > 2) numberOfJokers = 2;
		ensureCapacity(52 + numberOfJokers);
		count = 0;
		for (int rank = 0; rank < 13; rank++)
			for (int suit = 0; suit < 4; suit++) {
				// Card byte: bits 0-3 rank, bits 4-5 suit, bit 6 set means face down. E.g. rank
				// 12, suit 3 gives 12 + 48 + 64 = 124. Filled cards start face down.
				cards[count] = (byte)(rank + (suit << 4) + 64);
				count++;
			}
		for (int k = 0; k < numberOfJokers; k++) {
			// Jokers are rank 13, suit 0, face up.
			cards[count] = 13;
			count++;
		}
		shuffle();
	}

	private void ensureCapacity(int newCapacity) {
		// Capacity always exceeds the requested size: 0 gives 13, while 52 and 54 give 65. Any
		// change reallocates, shrinking included, and the first count cards are copied.
		if (capacity == (newCapacity / 13 + 1) * 13) return;
		byte[] oldCards = cards;
		// deck capacity is kept a multiple of 13
		capacity = (newCapacity / 13 + 1) * 13;
		cards = new byte[capacity];
		// pad array with 0x80
		for (int k = 0; k < capacity; k++) {
			// 128 marks unused slots, the same value removeAt returns for a bad index.
			cards[k] = (byte)128;
		}
		// copy data to new array
		for (int k = 0; k < count; k++) {
			cards[k] = oldCards[k];
		}
	}

	public void clear() {
		count = 0;
		ensureCapacity(0);
	}

	public void shuffle() {
		byte[] newCards = new byte[count];
		for (int k = 0; k < count; k++)
			newCards[k] = cards[k];
		// newCards is the pool of cards not yet placed. The card taken out is replaced in the pool
		// by the one at k, and randomIndex(k + 1) picks from 0 to k, so a card may stay in place.
		for (int k = count - 1; k >= 0; k--) {
			int index = randomIndex(k + 1);
			cards[k] = newCards[index];
			newCards[index] = newCards[k];
		}
	}

	/** Replaces contents with the other deck's cards. */
	public void copyFrom(Deck other) {
		// count is zeroed first so ensureCapacity copies none of the old cards.
		count = 0;
		ensureCapacity(other.count);
		for (int k = 0; k < other.count; k++)
			cards[k] = other.cards[k];
		count = other.count;
	}

	/**
	 * -1: match not found.
	 * rank and suit must match, facing bit is ignored.
	 */
	public int indexOfCard(int card) {
		for (int k = 0; k < count; k++) {
			if ((cards[k] & 63) == (card & 63)) return k;
		}
		return -1;
	}

	public int cardAt(int index) {
		// Masking with 255 returns the padding byte as 128 rather than -128.
		return cards[index] & 255;
	}

	public int firstCard() {
		return cardAt(0);
	}

	public int lastCard() {
		return cardAt(count - 1);
	}

	public int size() {
		return count;
	}

	public int removeAt(int index) {
		int card;
		// removeLast on an empty deck lands here and gets 128.
		if (index < 0) return 128; // index out of bounds
		if (index >= count) return 128; // index out of bounds
		card = cards[index] & 255;
		// shift following cards down
		for (int k = index; k < count - 1; k++) {
			cards[k] = cards[k + 1];
		}
		count--;
		ensureCapacity(count);
		return card;
	}

	public int removeFirst() {
		return removeAt(0);
	}

	public int removeLast() {
		return removeAt(count - 1);
	}

	public void insertAt(int card, int nth) {
		if (nth < 0) nth = 0;
		if (nth > count) nth = count;
		ensureCapacity(count + 1);
		// make room
		for (int k = count; k > nth; k--) {
			cards[k] = cards[k - 1];
		}
		// Only the low 8 bits of card are stored.
		cards[nth] = (byte)card;
		count++;
	}

	public void addFirst(int card) {
		insertAt(card, 0);
	}

	public void addLast(int card) {
		insertAt(card, count);
	}

	public void setAt(int card, int index) {
		if (index < 0) index = 0;
		// Index count is accepted. Capacity always exceeds count, so the write stays in bounds,
		// but count does not change.
		if (index > count) index = count;
		cards[index] = (byte)card;
	}

	public void setFaceUp(int index) {
		// Clearing bit 6 makes the card face up.
		cards[index] = (byte)(cards[index] & ~64);
	}

	public void setLastFaceUp() {
		setFaceUp(count - 1);
	}

	public void setAllFaceUp() {
		for (int i = 0; i < count; i++) {
			setFaceUp(i);
		}
	}

	public void setFaceDown(int index) {
		cards[index] = (byte)((cards[index] & ~64) + 64);
	}

	public void setAllFaceDown() {
		for (int i = 0; i < count; i++) {
			setFaceDown(i);
		}
	}

	public static int suitOf(int card) {
		return (card & 0x30) >> 4;
	}

	public static int rankOf(int card) {
		return (card & 15);
	}

	public static boolean isFaceUp(int card) {
		if ((card & 64) == 0) return true;
		return false;
	}

	// based on card at deck's end
	public boolean isLastFaceUp() {
		return isFaceUp(cards[count - 1]);
	}

	public static boolean isFaceDown(int card) {
		if ((card & 64) == 0) return false;
		return true;
	}

	/** Based on card at deck's end. */
	public boolean isLastFaceDown() {
		return isFaceDown(cards[count - 1]);
	}

	public static boolean isRed(int card) {
		if (suitOf(card) == 1) return true;
		if (suitOf(card) == 2) return true;
		return false;
	}

	public static boolean isBlack(int card) {
		if (suitOf(card) == 0) return true;
		if (suitOf(card) == 3) return true;
		return false;
	}

	static int randomIndex(int bound) {
		// Returns 0 to bound - 1 when bound is 2 or more, else 0.
		if (bound <= 1) return 0;
		return Math.abs(random.nextInt()) % bound;
	}

	
}
