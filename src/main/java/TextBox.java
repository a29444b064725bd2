/*
 * Lays out and paints the tokens of a FormattedText, found in the token cache by the rule's value,
 * as lines wrapped to a width. layoutLines rebuilds the lines by calling layoutLine once per line;
 * each line is an int array with its width and height, followed by the x, y and token index of
 * each text block on it. The constructor lays the text out with no width limit to get the natural
 * size that computePackedSize reports. measure and layoutChildren reflow to a narrower width, and
 * paintContent draws the current lines aligned in the box, skipping lines above or below it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBox
        extends RenderBox {

    /**
     * Widest line and sum of line heights for the current lines.
     */
    public int maxWidth;
    public int totalHeight;

    /**
     * One array per line: [width, height, then x, y and token index per text block], or only [1,
     * height] for a vertical spacer line.
     */
    public int[][] lines;

    /**
     * Natural size from the unbounded layout done in the constructor; it does not change when the
     * lines are reflowed.
     */
    public final int fixedWidth;
    public final int fixedHeight;
    
    public final FormattedText textModel;
    
    
    TextBox(Rule content, RenderBox parent) {
        super(content, parent);
        
        textModel = (FormattedText) CanvasController.tokenCache.get( super.content.value );

        
        this.lines = null;

        // Zero means no width limit, and this call must run before the final fixed sizes are
        // assigned from its result.
        this.layoutLines(0);
        this.fixedWidth = this.maxWidth;
        this.fixedHeight = this.totalHeight;
    }

    /**
     * The width comes from the low 16 bits, and 0 means 65535, so no limit. Lines are rebuilt only
     * when none exist or the widest line exceeds the width, so a wider request keeps the narrower
     * wrap. Example: after a layout at 120 gives maxWidth 110, a request of 300 keeps those lines,
     * while a request of 100 reflows them.
     */
    private void layoutLines( int requestedXY ){
        int width = requestedXY & 0x0000ffff;
        
        if ( width == 0 ){
            width = 65535;
        }
        if ((lines == null) || (this.maxWidth > width)) {

            int pos = 0;

            ObjectList res = new ObjectList();

            // Each layoutLine call adds at most one line and returns the index where the next line
            // starts; a null token at a line start is skipped without adding a line.
            while (pos < textModel.tokens.length) {
                pos = layoutLine( pos, width, res );
            }

            lines = (int[][]) res.toArrayInto( new int [ res.size ][] );

            // Adjust maxWidth and totalHeight
            maxWidth = 0;
            totalHeight = 0;
            for (int i = 0; i < lines.length; i += 1) {
                maxWidth = Math.max( maxWidth, lines[ i ][ 0]);
                totalHeight += lines[ i][ 1];
            }
        }
    }
    
    /**
     * Builds the line starting at token start, at most width wide, adds it to res and returns the
     * first token of the next line. Text blocks (kind 0 or more) add their advance; kind -1 adds a
     * fixed advance, -2 rounds the width up to a multiple of its advance, and -3 is a spacer line
     * of its own.
     */
    private int layoutLine( int start, int width, ObjectList res ){
        int pos = start;

        int lineWidth = 0;
        boolean endsOnSpace = false;
        int endedOnSpaceAt = pos;


        if ( textModel.tokens[ start] == null ){        // End of string
            return start+1;
        }

        // Handle start of line special cases

        if ( ((TextBlock) textModel.tokens[ start]).kind >= 0 ){

            // A text block at least as wide as the limit goes alone on its own line at x 0, y 0,
            // so wrapping always moves forward.
            if ( ((TextBlock) textModel.tokens[ start]).advance >= width ){
                res.add( new int [] { ((TextBlock) textModel.tokens[ start]).advance, ((TextBlock) textModel.tokens[ start]).height, 0, 0, start } );

                return start+1;
            }

            // endsOnSpace true means the line currently ends in a run of text blocks, and
            // endedOnSpaceAt holds where that run began; here the run begins at start.
            endsOnSpace = true;
            lineWidth = ((TextBlock) textModel.tokens[ start]).advance;
        } else {
            switch ( ((TextBlock) textModel.tokens[ start]).kind ){
                case -3:
                    // A -3 token becomes a line of width 1 with no blocks, taking the token's
                    // height.
                    res.add( new int [] { 1, ((TextBlock) textModel.tokens[ start]).height } );
                    return start+1;

                case -2:
                case -1:
                    lineWidth = ((TextBlock) textModel.tokens[ start]).advance;
                    break;
                default:
                    RenderBox.exitWithError( "Unimplemented text block type: " + ((TextBlock) textModel.tokens[ start]).kind );
                    break;
            }
        }

        pos += 1;

        boolean done = false;

        while ((pos < textModel.tokens.length) && !done) {

            if ( textModel.tokens[ pos] == null ){        // End of string
                pos += 1;
                done = true;
                continue;                        // terminate
            }

            if ( ((TextBlock) textModel.tokens[ pos]).kind >= 0 ){
                int tw = ((TextBlock) textModel.tokens[ pos]).advance;

                // A text block that fits extends the line; the first one after a spacing token
                // starts a new run at pos.
                if ( (lineWidth + tw) <= width ){

                    lineWidth += tw;

                    if ( endsOnSpace == false ){
                        endedOnSpaceAt = pos;
                        endsOnSpace = true;
                    }

                    pos+= 1;
                    continue;
                }

                done = true;
                pos -= 1;        // back up one and prepare to cut off since non-space

                // A run of text blocks that started after start is moved whole to the next line.
                // Otherwise the line ends before the block that does not fit, so it always keeps
                // its first block and layoutLines advances.
                if ( endsOnSpace && (endedOnSpaceAt != start) ){        // don't reverse to start
                    // Example: A(40), a -1 token (10), B(30), C(30) at width 100: C would reach
                    // 110, and the run holding B began at index 2, so B's 30 is removed, lineWidth
                    // becomes 50 and the next line starts at B.
                    while( pos >= endedOnSpaceAt ){
                        lineWidth -= ((TextBlock) textModel.tokens[ pos--]).advance;
                    }

                }

                pos += 1;

                continue;

            } else {
                switch ( ((TextBlock) textModel.tokens[ pos]).kind ){

                    case -3:
                        RenderBox.exitWithError( "Vertical Spacer only valid at beginning of new line");
                        break;

                    case -2:
                        // round up to the next multiple of the advance
                        lineWidth = ((TextBlock) textModel.tokens[ pos]).advance
                                        * ((lineWidth + ((TextBlock) textModel.tokens[ pos]).advance - 1) / ((TextBlock) textModel.tokens[ pos]).advance);
                        pos += 1;
                        // A spacing token ends the current run, so a later text block starts a new
                        // one; reaching the width ends the line.
                        endsOnSpace = false;

                        if ( lineWidth >= width ){
                            done = true;
                        }

                        continue;

                    case -1:

                        lineWidth += ((TextBlock) textModel.tokens[ pos]).advance;
                        pos += 1;
                        endsOnSpace = false;

                        if ( lineWidth >= width ){
                            done = true;
                        }

                        continue;

                }

                RenderBox.exitWithError( "Unimplemented text block type: " + ((TextBlock) textModel.tokens[ pos]).kind );

            }
        }

        if (  (lineWidth > width) && endsOnSpace ){
             System.err.println( "PROBLEM: last text will be truncated !!!\n"
                            + "\tPLEASE CHECK CODE" );
        }

        // line spans tokens start..pos-1, with total length lineWidth

        int nChars = 0;
        // First pass over the line's tokens: counts the text blocks and finds the largest ascent,
        // which becomes the shared baseline.
        int ascent = -1;

        for( int i=start; i < pos; i++ ){
            TextBlock tb = (TextBlock)(textModel.tokens[ i]);

            if ( tb == null ){
                continue;
            }

            if ( tb.kind < 0 ){
                continue;
            }

            nChars += 1;
            ascent = Math.max( ascent, tb.ascent );
        }

        // layout: [width, height, then x, y, token index per text block]
        int[] theLine = new int [ (nChars*3)+2];

        // Capped at the limit, because a spacing token can push lineWidth past it.
        theLine[ 0] = Math.min( lineWidth, width);

        res.add( theLine );

        int totH = 0;

        if ( nChars != 0 ){
            int tx = 0;

            int index = 0;

            // The second pass repeats the x advances of the measuring loop. Each block's y is the
            // shared ascent minus its own, so baselines line up; for example, ascents 12 and 9 put
            // the second block 3 lower.
            for( int i=start; i < pos; i++ ){
                TextBlock tb = (TextBlock)(textModel.tokens[ i]);

                if ( tb == null ){
                    continue;
                }

                if ( tb.kind < 0 ){
                    switch ( tb.kind ){
                        case -3:
                            RenderBox.exitWithError( "Vertical Spacer only valid at beginning of new line");

                        default:
                            RenderBox.exitWithError( "Unimplemented text block type: " + tb.kind );
                            break;
                        case -2:
                            tx = tb.advance * ((tx + tb.advance - 1) / tb.advance);
                            break;
                        case -1:
                            tx += tb.advance;
                            break;
                    }
                    // Spacing tokens still count toward the line height.
                    totH = Math.max( totH, tb.height);
                    continue;
                }

                theLine[ 2 + (index*3) + 0] = tx;
                theLine[ 2 + (index*3) + 1] = ascent - tb.ascent;
                theLine[ 2 + (index*3) + 2] = i;

                // The line height is the lowest bottom edge of any block after the baseline shift.
                totH = Math.max( totH, theLine[ 2 + (index*3) + 1] + tb.height );

                index += 1;
                tx += tb.advance;
            }
        } else {
            // A line with no text blocks takes the tallest of its tokens as its height.
            for( int i=start; i < pos; i++ ){
                TextBlock tb = (TextBlock)(textModel.tokens[ i]);

                if ( tb == null ){
                    continue;
                }

                totH = Math.max( totH, tb.height);
            }
        }

        theLine[ 1] = totH;

        return pos;
    }
    
    /**
     * Natural size, with the height capped at 65535 because packSize keeps only 16 bits of each
     * half.
     */
    public final int  computePackedSize(){
        if ( fixedHeight > 65535 ){
            return packSize( fixedWidth, 65535 );
        }
        
        return packSize( fixedWidth, fixedHeight );
    }
    
    /**
     * Reflows only when a non-zero requested width is below the natural width; otherwise the
     * natural size is returned. A request with only a height, as layoutHorizontal sends, reaches
     * layoutLines with width 0, which means no limit. Reflowing replaces lines, so measuring
     * changes what paintContent draws. Example: natural width 200 and a request of 120 rebuild the
     * lines at 120 and return their size.
     */
    public final int measure( int requestedXY ){
        if ( requestedXY == 0 ){
            return getPackedSize();
        }
        
        if ( (requestedXY & 0x0000ffff) >= fixedWidth ){
            return getPackedSize();
        }
        
        layoutLines( requestedXY );
        
        return packSize( maxWidth, totalHeight);
    }
        
    public final void layoutChildren(){
        // Reflows to the width the layout assigned; layoutLines ignores the height half.
        layoutLines( packSize( width, height) );
    }
    
    /**
     * Alignment attributes 0 and 1 become multipliers 0, 1 or 2 of half the spare space, with any
     * value other than 0 or 1 acting as 2; value 3 is not supported and throws.
     */
    public final void paintContent( Graphics g, int x, int y ){

        int hoff, voff;
        
        hoff = style.get( 0);
        voff = style.get( 1);
        
        if ( (hoff == 3)
            || (voff == 3) ){
            throw new RuntimeException( "NIY!" );
        }

        switch ( voff ){
            case 0:
                voff = 0;
                break;
            case 1:
                voff = 1;
                break;
            default :
                voff = 2;
                break;
        }

        switch ( hoff ){
            case 0:
                hoff = 0;
                break;
            case 1:
                hoff = 1;
                break;
            default:
                hoff = 2;
                break;
        }

        g.setColor( style.get( 65537 ));

        int cy=0;
        
        // baseY is where the first line would start; text taller than the box gives a negative
        // spare, which moves it up.
        int baseY = y + offsetY + voff * (height - totalHeight) / 2;
        
        int skip = 0;        // lines above the visible area
        int nLines = lines.length;
        
        int sy = voff * (height - totalHeight) / 2;
        
        // skip counts the lines that end above the box, and nLines stops after the first line that
        // pushes past the bottom. Example: height 50, totalHeight 80, centred lines of 10: sy
        // starts at -15, so lines 1 to 6 are drawn. cy starts below the skipped lines, so each
        // line drawn keeps its own place.
        for ( int i=0; i<lines.length; i+=1 ){
            if ( sy > height ){
                nLines = i;
                i = lines.length;
            } else {
                sy += lines[ i][ 1];
                if ( sy < 0 ){
                    skip = i+1;
                    cy += lines[ i][ 1];
                }
            }
        }

        // Font and color are set only when a block's style differs from the last one used; both
        // start at 0 to match the two calls just below.
        int last_font = 0;
        int this_font;
        int last_color = 0;
        int this_color;

        g.setFont( TextUtils.fontFor( 0 ));
        g.setColor( last_color );

        for( int i = skip; i<nLines; i += 1 ){
            int cx;

            cx = x + offsetX + (hoff * (width - lines[ i][ 0])) / 2;

            for ( int block=2; block<lines[ i].length; block+=3 ){

                // block style: low byte is the font, the rest the color
                if ( ((this_font = ((TextBlock) textModel.tokens[ lines[ i][ block+2]]).style) & 0x000000ff) != last_font ){
                    g.setFont( TextUtils.fontFor( last_font = (this_font & 0x000000ff)));
                }
                if ( (this_color = (this_font & 0xffffff00)) != last_color ){

                    // The color sits above the font byte, so shifting right by 8 gives RGB.
                    // Example: style 0x12345601 selects font 1 and color 0x123456.
                    g.setColor( (last_color = this_color) >> 8 );
                }

                // The block's kind indexes the string table; x adds the line's alignment offset,
                // and y adds the heights of the lines above plus the block's baseline shift.
                g.drawString( textModel.strings[ ((TextBlock) textModel.tokens[ lines[ i][ block+2]]).kind],

                                cx + lines[ i][ block],
                                baseY + cy + lines[ i][ block+1],
                                Graphics.LEFT | Graphics.TOP );
            }

            cy += lines[ i][ 1];
        }
    }
}
