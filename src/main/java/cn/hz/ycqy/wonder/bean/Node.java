/*
 * Holds the matxR, matxT, quadra and bound arrays of one scan hit, together with the Card to show.
 */
package cn.hz.ycqy.wonder.bean;

public class Node {
    public double[] matxR;
    public double[] matxT;
    public double[] quadra;
    public int[] bound;

    public Card card;
}
