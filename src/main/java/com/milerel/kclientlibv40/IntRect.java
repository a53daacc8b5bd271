/*
 * Holds an integer rectangle as four edges, left, top, right and bottom, with width and height
 * always derived from them rather than stored. Constructors and setters take edges in left, top,
 * right, bottom order; setLeft and setTop move the rectangle while keeping its size, while
 * setWidth and setHeight keep left and top fixed and move the far edge.
 */
package com.milerel.kclientlibv40;

public class IntRect
    {
    private int top;
    private int left;
    private int bottom;
    private int right;

    IntRect()
        {
        top = 0;
        left = 0;
        bottom = 0;
        right = 0;
        }
    
    /**
     * Each double is cast to int, which truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
     */
    IntRect(double a_left, double a_top, double a_right, double a_bottom)
        {
        this.top = (int)a_top;
        this.left = (int)a_left;
        this.bottom = (int)a_bottom;
        this.right = (int)a_right;
        }
    
    void setBounds(int a_left, int a_top, int a_right, int a_bottom)
        {
        this.top = a_top;
        this.left = a_left;
        this.bottom = a_bottom;
        this.right = a_right;
        }
    
    /**
     * Uses the same truncation as the double constructor.
     */
    void setBoundsFromDoubles(double a_left, double a_top, double a_right, double a_bottom)
        {
        this.top = (int)a_top;
        this.left = (int)a_left;
        this.bottom = (int)a_bottom;
        this.right = (int)a_right;
        }
    
    /**
     * Moves each edge outwards by its amount. Bounds (0,0,10,10) with expand(1,1,1,1) become (-1,-1,11,11),
     * which grows the rectangle.
     */
    void expand(int a_left, int a_top, int a_right, int a_bottom)
        {
        this.left -= a_left;
        this.top -= a_top;
        this.right += a_right;
        this.bottom += a_bottom;
        }
    
    /**
     * Moves each edge inwards by its amount: (0,0,10,10) with deflate(1,1,1,1) becomes (1,1,9,9).
     */
    void deflate(int a_left, int a_top, int a_right, int a_bottom)
        {
        this.left += a_left;
        this.top += a_top;
        this.right -= a_right;
        this.bottom -= a_bottom;
        }
    
    int getLeft()   { return this.left; }
    int getTop()    { return this.top; }
    int getRight()  { return this.right; }
    int getBottom() { return this.bottom; }  
    int getX()      { return this.left; }
    int getY()      { return this.top; }
    /**
     * Width is right minus left and height is bottom minus top, so either turns negative if an
     * edge is set past its opposite.
     */
    int getWidth()  { return this.right - this.left; }
    int getHeight() { return this.bottom - this.top; }
    
    /**
     * Shifts the rectangle horizontally: with left 5 and right 15, setLeft(10) gives right 20,
     * keeping the width of 10.
     */
    void setLeft(int a_left)
        {
        int origWidth = this.right - this.left;
        this.left = a_left;
        this.right = this.left + origWidth;
        }
    
    void setTop(int a_top)
        {
        int origHeight = this.bottom - this.top;
        this.top = a_top;
        this.bottom = this.top + origHeight;
        }

    void setWidth(int a_width)
        {
        this.right = this.left + a_width;
        }

    void setHeight(int a_height)
        {
        this.bottom = this.top + a_height;
        }
    }
