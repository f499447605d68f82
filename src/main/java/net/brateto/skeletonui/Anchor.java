/*
 * Lists anchor codes, each index equal to its declaration position.
 */
package net.brateto.skeletonui;

public enum Anchor {
	L(0), R(1), C(2), T(3), B(4), TL(5), TR(6), BL(7), BR(8), W(9), H(10), WH(11);
	
	private Anchor(int index) {
		this.index = index;
	}
	private int index;
}
