/*
 * Builds and runs a tree of boxes that mirrors a tree of Rule objects: createRender and the
 * constructor turn each rule into a box, using TextBox for type 1 and a plain RenderBox for
 * containers and other leaves. Sizes travel packed in one int, with the width in the low 16 bits
 * and the height in the high 16. getPackedSize and computePackedSize work sizes out bottom-up,
 * then layoutChildren sets each child's offset and size top-down, by horizontal, vertical or
 * stacked rules chosen by the rule type. Offsets are relative to the parent box, so paintNode and
 * paintContent add them up as they descend. Keys, focus moves, ticks and refreshes also walk the
 * tree, and at each box the rule's owner, when not null, gets a callback.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RenderBox implements Evaluator{

    
            /**
             * Prints the message, asks the MIDlet to be destroyed, then throws an Error so the
             * caller never resumes; because Error is not an Exception, the catch in paintContent
             * does not swallow it.
             */
            public static void exitWithError( String message ){
        System.err.println( message );
        CanvasController.INSTANCE.midlet.notifyDestroyed();
        throw new java.lang.Error( "<EXIT>" );
    }
    
      /**
       * Incremented once for each box built with children, in the constructor; leaf boxes are not
       * counted.
       */
      public static int nodeCount = 0;
    
    /**
     * Source rule: its type selects layout, painting and key handling, its children give this
     * box's children, and its owner, when not null, receives the callbacks.
     */
    public final Rule content;
    public RenderBox  parent;
    
    /**
     * Position relative to the parent box's origin, set by the parent's layout; painting adds the
     * parent's absolute origin to it.
     */
    public int offsetX, offsetY; 
    /**
     * Size assigned by the parent's layout and zero until then; the layout methods treat a zero
     * width or height as no limit when fitting children.
     */
    public int width, height;
   
    /**
     * Null for leaf boxes, otherwise one box per child rule, in the same order.
     */
    public final RenderBox[] children;
    public final AttributeMap  style;
    /**
     * Index of the child holding focus inside this box; -1 for leaves and for containers where no
     * child had a non-zero 131075 attribute at construction.
     */
    public int  focusIndex;
    
    /**
     * Returns a bit set in which bit 0 means the key was consumed, with the results of all callees
     * or-ed in; the search stops at the first callee that sets bit 0.
     */
    public final int handleKey(  final int code ){

          // Leaf boxes, whose type has a zero 0xf0 nibble, only hand the key to their owner; with
          // no owner the key is not consumed.
          if ( (content.type & 0x000000f0) == 0 ){
              return (content.owner != null) 
                  ? content.owner.onKey( this, code)
                  : 0;
          }
          
          int result = 0;
          
          // A zero 131072 attribute makes a container ignore the key entirely and return 0 without
          // asking its children or its owner; the same attribute on a child decides whether that
          // child is asked.
          if ( style.get( 131072) != 0 ){
              
              if ( focusIndex != -1 ){
                  if ( children[ focusIndex].style.get( 131072) != 0 ){
                      if (((result |= children[ focusIndex].handleKey( code)) & 1) != 0 ){
                          return result;
                      }
                  }
                  // Order is the focused child first, then the children before it; with focusIndex
                  // -1 this block is skipped and the loop below starts at 0, so each child is
                  // still tried once.
                  for ( int idx=0; idx < focusIndex; idx++){
                      if ( children[ idx].style.get( 131072) != 0 ){
                          if (((result |= children[ idx].handleKey( code)) & 1) != 0 ){
                              return result;
                          }
                      }
                  }
              }
              
              for ( int idx=focusIndex+1;  idx < children.length; idx++){
                  if ( children[ idx].style.get( 131072) != 0 ){
                      if (((result |= children[ idx].handleKey( code)) & 1) != 0 ){
                          return result;
                      }
                  }
              }  
              
              // Pass to owner before changing focus ...
                  if ( content.owner != null ){
                    if( ((result |= content.owner.onKey( this, code)) & 1) != 0 ){
                        return result;
                    }
              }

              // Focus moves only for a key that matchesKeyCode accepts for 0, and only when no
              // child or owner consumed it; north and south act only in a vertical box (type 17),
              // west and east only in a horizontal box (type 16).
              if ( (focusIndex != -1)  && CanvasController.matchesKeyCode( code, 0))
              {
                  int prevFocusIndex = focusIndex;

                  if ( CanvasController.matchesKeyCode( code, 1))       // north
                  {
                      // Backward search with wrap-around for a child whose 131075 attribute is
                      // non-zero; if none is found the loop stops back at focusIndex and focus
                      // stays. Example: four children, focus at 0, only child 2 focusable: idx
                      // goes 3, then 2, and stops there.
                      if ( content.type == 17 ){
                          int idx;
                          if ( (idx=focusIndex-1) < 0 ){ idx = children.length-1; }
                          while ( idx != focusIndex  && children[ idx].style.get( 131075) == 0){
                              if ( idx == 0 ){ idx = children.length; }
                              idx--;
                          }
                          focusIndex = idx;
                      }
                  } 
                  else if ( CanvasController.matchesKeyCode( code, 2))       // south
                  {
                      // Forward search with wrap-around, the mirror of the north case: with focus
                      // at 3 of four children, idx wraps to 0 first.
                      if ( content.type == 17 ){
                          int idx;
                          if ( (idx=focusIndex+1) == children.length ){ idx = 0; }
                          while ( idx != focusIndex && children[ idx].style.get( 131075) == 0){
                              idx++;
                              if ( idx == children.length ){ idx = 0; }
                          }
                          focusIndex = idx;
                      }
                  } 
                  else if ( CanvasController.matchesKeyCode( code, 3))       // west
                  {
                      // Same backward search as north, applied to horizontal boxes.
                      if ( content.type == 16 ){
                          int idx;
                          if ( (idx=focusIndex-1) < 0 ){ idx = children.length-1; }
                          while (( idx != focusIndex  && children[ idx].style.get( 131075) == 0) ){
                              if ( idx == 0 ){ idx = children.length; }
                              idx--;
                          }
                          focusIndex = idx;
                      }
                  }
                  else if ( CanvasController.matchesKeyCode( code, 4))       // east
                  {
                      // Same forward search as south, applied to horizontal boxes.
                      if ( content.type == 16 ){
                          int idx;
                          if ( (idx=focusIndex+1) == children.length ){ idx = 0; }
                          while ( idx != focusIndex && children[ idx].style.get( 131075) == 0 ){
                              idx++;
                              if ( idx == children.length ){ idx = 0; }
                          }
                          focusIndex = idx;
                      }
                  }

                  // Unfocus the old child before focusing the new one, so at most one branch holds
                  // focus at a time. The move consumes the key, so an enclosing box keeps its focus.
                  if ( (focusIndex != -1)  && (prevFocusIndex != focusIndex) ){
                      children[ prevFocusIndex].unfocus();
                      children[ focusIndex].focus();
                      result |= 1;
                  }
              }
           }

          return result;   
    }
    
    
    /**
     * Each argument keeps only its low 16 bits, so values above 65535 wrap. Example: packSize(100,
     * 40) gives 40 << 16 | 100, read back as size & 0xffff and (size >> 16) & 0xffff.
     */
    public static int packSize( int width, int height ){
            int result = (width & 0x0000ffff);
            result |= (height & 0x0000ffff) << 16;
            return result;
    }
    
    
    /**
     * Types 0 and 2 and the container types 16, 17 and 19 get a plain RenderBox, and type 1 gets a
     * TextBox; a null rule gives null, and any other type throws a RuntimeException naming the
     * type in hex.
     */
    public static RenderBox createRender( Rule rule, RenderBox parent ){
        if ( rule == null ){
            return null;
        }

        if ( (rule.type == 0)
                        || (rule.type == 2) 
        ){
            return new RenderBox( rule, parent );
        } 
        
        if ( rule.type == 1){
            return new TextBox( rule, parent );
        } 

        else if ((rule.type == 16) 
                        || (rule.type == 17)
                        || (rule.type == 19) ) {
            return new RenderBox( rule, parent );
        }

        throw new java.lang.RuntimeException(
                        "Do not know how to 'getRenderContentFromContent' from type # 0x" 
                        + java.lang.Integer.toHexString( rule.type ));
    }
    
    /**
     * Builds the whole subtree at once by recursing through createRender for each child rule. The
     * first child whose 131075 attribute is non-zero becomes focusIndex; the focus callbacks are
     * not run here.
     */
    public RenderBox( Rule content, RenderBox parent ){
        this.content = content;
        this.parent = parent;
        height = 0;
        this.width = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        style = new AttributeMap( this ); 
        focusIndex = -1;
        
        if ( this.content.children == null ){       // Leaf Node
            children = null;
        } else {
            children = new RenderBox [ this.content.children.length ];
            
            nodeCount++;
            
            // first focusable child gets the focus
            for (int idx = 0; idx < children.length; idx += 1) {
                children[ idx] = createRender( this.content.children[ idx], this);
                if ( (focusIndex == -1)
                    && (children[ idx].style.get( 131075) != 0) ){
                    focusIndex = idx; 
                }
            }
        }
    }
   
    /**
     * Ignores the requested size and returns the preferred packed size; TextBox overrides this to
     * reflow to a narrower width.
     */
    public int measure( int requestedXY ){
        return getPackedSize();
    }

    /**
     * Lays out only the direct children, chosen by rule type; leaves and other types do nothing,
     * and each layout method recurses into a child once that child is placed.
     */
    public void layoutChildren(){
        if ( content.type == 16 ){
            layoutHorizontal();
        } else if ( content.type == 17 ){
            layoutVertical();
        } else if ( content.type == 19 ){
            layoutStacked();
        }
    }

    /**
     * Places children left to right, with tx as the running right edge. The first pass gives each
     * child its preferred size; a child taller than a non-zero box height is measured again with
     * that height in the high half, and is clamped to it if it is still too tall.
     */
    public final void layoutHorizontal(){
        
        int tx = 0;
        int ty = 0;

        for( int idx=0; idx < children.length; idx++){
            int size = children[ idx].getPackedSize();

            children[ idx].offsetX = tx;
            children[ idx].offsetY = 0;

            children[ idx].width = (size & 0x0000ffff);
            children[ idx].height = (size >> 16) & 0x0000ffff;

            if ( (height != 0) && (children[ idx].height > height) ){
                int smallerSize = children[ idx].measure( (height & 0xffff) << 16);
                children[ idx].width = (smallerSize & 0x0000ffff);
                children[ idx].height = (smallerSize >> 16) & 0x0000ffff;

                if ( ((smallerSize >> 16) & 0x0000ffff) > height ){
                    children[ idx].height = height;
                }
            }

            ty = (children[ idx].height > ty) 
                ? children[ idx].height 
                : ty;

            tx += children[ idx].width;
        }

        // When the row is wider than a non-zero box width, each child gets a share in proportion
        // to its width and is measured again at that share. Example: widths 60 and 40 in a box 50
        // wide give tx 100 and shares 30 and 20; the offsets are then rebuilt from the new widths.
        if ( (width != 0) && (tx > width) ){
            // we need to shrink it.

            int[] _width = new int [ children.length];

            for ( int idx=0; idx<children.length; idx++ ){
                _width[ idx] = (children[ idx].width * width / tx) & 0x0000ffff;

                int size = children[ idx].measure( _width[ idx] | ((height & 0x0000ffff) << 16) );
                children[ idx].width = (size & 0x0000ffff);
                children[ idx].height = (size >> 16) & 0x0000ffff;
            }

            tx = 0;
            ty = 0;

            for ( int idx=0; idx<children.length; idx++ ){
                children[ idx].offsetX = tx;
                ty = (children[ idx].height > ty) 
                    ? children[ idx].height 
                    : ty;
                tx += children[ idx].width;
            }
        }

        int from = 0;

        // style 0: horizontal alignment, style 1: vertical alignment
        int halign = style.get( 0);
        int valign = style.get( 1);

        // Alignment 3 spreads spare width over the children: a row wider than the box throws, and
        // a row that fits exactly is treated as alignment 0, which also keeps the division by tx
        // below from running when both are zero.
        if ( halign == 3 ){
            if ( tx > width ){
                // try to shrink it. NIY
                throw new RuntimeException( "Shrink Box code - NIY!" );
            }
            else if ( tx == width ){
                halign = 0;
            }
            System.out.println( ">> HBOX SPECIAL tx=" + tx + " w="  + width );
        }

        // Vertical alignment works per child within the box height: 1 centres, 2 aligns to the
        // bottom, and 3 stretches the child to the box height.
        for ( int idx=0; idx<children.length; idx++ ){
            switch ( valign ){
                case 1:
                    children[ idx].offsetY += (height - children[ idx].height) / 2;
                    break;
                case 2:
                    children[ idx].offsetY += height - children[ idx].height;
                    break;
                case 3:
                    children[ idx].height = height;
                    break;

            }

            // Horizontal alignments 1 and 2 shift the whole row by the same amount; 3 moves each
            // child by the extra already given to those before it and widens it in proportion.
            // Example: box 120, widths 30 and 50, tx 80: child 0 gains 15 and becomes 45 wide, and
            // child 1 moves to 45 and gains 25, reaching 75.
            switch ( halign ){
                case 1:
                    children[ idx].offsetX += (width - tx) / 2;
                    break;
                case 2:
                    children[ idx].offsetX += width - tx;
                    break;
                case 3:
                    children[ idx].offsetX += from;
                    int extra = (width - tx)
                                     * children[ idx].width / tx;   
                    from += extra;
                    children[ idx].width += extra;
                    System.out.println( Integer.toString( idx) + "]\t+" + extra );
                    break;
            }


            // Recurses only after this child's offset and size are final, because the child's own
            // layout fits its children into them.
            children[ idx].layoutChildren();
        }
    }
    
    /**
     * Mirror of layoutHorizontal with the axes swapped: children stack top to bottom with ty as
     * the running bottom edge, and a child wider than a non-zero box width is measured again with
     * only that width and clamped. This method has no proportional shrinking pass.
     */
    public final void layoutVertical(){

        int tx = 0;
        int ty = 0;

        for ( int idx=0; idx < children.length; idx++ ){
            int size = children[ idx].getPackedSize();

            children[ idx].offsetX = 0;
            children[ idx].offsetY = ty;

            children[ idx].width = (size & 0x0000ffff);
            children[ idx].height = (size >> 16) & 0x0000ffff;

            if ( (width != 0) && (children[ idx].width > width) ){
                size = children[ idx].measure( width  & 0x0000ffff);
                children[ idx].width = (size & 0x0000ffff);
                children[ idx].height = (size >> 16) & 0x0000ffff;
                
                if ( (size & 0x0000ffff) > width ){
                    children[ idx].width = width;
                }
            }

            tx = (children[ idx].width > tx) ? children[ idx].width : tx;
            ty += children[ idx].height;
        }

        int from = 0;
        int halign = style.get(  0);
        int valign = style.get(  1);

        // Alignment 3 spreads spare height: more content than the box height throws, and an exact
        // fit falls back to alignment 0.
        if ( valign == 3 ){
            if ( ty > height ){
                // try shrinking. NIY
                throw new RuntimeException( "Shrink Box code - NIY!" );

            }
            else if ( ty == height ){
                valign = 0;
            }

            System.out.println( ">> VBOX SPECIAL ty=" + ty + " h="  + height );
        }

        // Per child, halign 1 centres, 2 aligns right and 3 stretches to the box width; valign 1
        // and 2 move the whole column, while 3 moves each child by the extra given to those above
        // and grows it by (height - ty) * child height / ty.
        for ( int idx=0; idx < children.length; idx++ ){
            switch ( halign ){
                case 1:
                    children[ idx].offsetX += (width - children[ idx].width) / 2;
                    break;
                case 2:
                    children[ idx].offsetX += width - children[ idx].width;
                    break;
                case 3:
                    children[ idx].width = width;
                    break;
            }

            switch ( valign ){
                case 1:
                    children[ idx].offsetY += (height - ty) / 2;
                    break;
                case 2:
                    children[ idx].offsetY += height - ty;
                    break;
                case 3:
                    children[ idx].offsetY += from;
                    int extra = (height - ty)
                                     * children[ idx].height / ty;
                    from += extra;
                    children[ idx].height += extra;
                    break;
            }

            children[ idx].layoutChildren();
        }
    }
    
    
    /**
     * Overlays every child on the same area at its preferred size. The child's own attributes 2
     * and 3 pick a factor of 0, 1 or 2, and offset = factor * spare / 2, so 0 is left or top, 1
     * centres, and 2 is right or bottom. Value 3 stretches the child and uses factor 0; any other
     * value keeps the default of 2. Example: box 100 wide, child 40, factor 1 gives offsetX 30.
     */
    public final void layoutStacked(){
        
        for( int idx=0; idx < children.length; idx++ ){
            int size = children[ idx].getPackedSize();

            children[ idx].width = size & 0x0000ffff;
            children[ idx].height = (size >> 16) & 0x0000ffff;

            int ax = 2;

            switch ( children[ idx].style.get( 2 )){
                case 0:
                    ax = 0;
                    break;
                case 2:
                    ax = 2;
                    break;
                case 1:
                    ax = 1;
                    break;
                case 3:
                    children[ idx].width = width;
                    ax = 0;
                    break;
            }
            children[ idx].offsetX = (ax * (width - children[ idx].width)) / 2;

            int ay = 2;

            switch ( children[ idx].style.get( 3)){
                case 0:
                    ay = 0;
                    break;
                case 2:
                    ay = 2;
                    break;
                case 1:
                    ay = 1;
                    break;
                case 3:
                    children[ idx].height = height;
                    ay = 0;
                    break;
            }
            children[ idx].offsetY = (ay * (height - children[ idx].height)) / 2;

            children[ idx].layoutChildren();
        }
    }
    
    /**
     * Combines explicit sizes from the style with computed ones: size becomes a mask of the halves
     * that still need computing, and computePackedSize is skipped when both halves are explicit.
     * Example: an explicit width of 80 and no explicit height give mask 0xffff0000, so the height
     * comes from computePackedSize and the width 80 from the style.
     */
    public final int getPackedSize(){
        int size = 0;

        // mask the halves that have no explicit width / height
        if ( style.has( 196608) == false ){
            size |= 0xffff;
        }
        if ( style.has( 262144) == false ){
            size |= 0xffff0000;
        }

        if ( size == 0 ){
            return packSize( style.get( 196608), style.get( 262144));
        }
        
        int result = (computePackedSize() & size) | (packSize( style.get( 196608), style.get( 262144)) & ~size);
        
        return result;
    }

    /**
     * Preferred size from the content: an image's own dimensions; for a horizontal box the sum of
     * the widths and the largest height; for a vertical box the largest width and the sum of the
     * heights; for a stacked box the largest of each; otherwise 0 by 0. Children are asked through
     * getPackedSize, so their explicit style sizes win.
     */
    public int   computePackedSize(){
        int width = 0;
        int height = 0;

        if ( content.type == 2 ){       // image resource
            // The image is looked up in CanvasController.imageCache under the rule's value.
            Image image = (Image) CanvasController.imageCache.get( content.value);
            return packSize( image.getWidth(), image.getHeight());
        }

        if ( content.type == 16 ){
            int tmp, i = 0;

            while (i < children.length) {
                tmp = children[ i].getPackedSize();
                width += (tmp & 0x0000ffff);
                // Heights are compared while still in the high half and are shifted down once at
                // the end.
                height = Math.max( height, (tmp & 0xffff0000));
                i += 1;
            }

            return packSize( width, (height >> 16));
        }

        if ( content.type == 17 ){
            int tmp, i = 0;

            while (i < children.length) {
                tmp = children[ i].getPackedSize();
                width = Math.max( width, (tmp & 0x0000ffff));
                height += (tmp >> 16) & 0x0000ffff;
                i += 1;
            }

            return packSize( width, height);
        }

        if ( content.type == 19 ){
            // Starts from child 0, so a stacked box needs at least one child.
            int tmp = children[ 0].getPackedSize();

            width = tmp & 0xffff;
            height = (tmp >> 16) & 0xffff;

            for( int i=1; i < children.length; i++ ){
                int childSize = children[ i].getPackedSize();

                if ( (childSize & 0xffff) > width ){
                    width = childSize & 0xffff;
                }
                if ( ((childSize >> 16) & 0xffff) > height ){
                    height = (childSize >> 16) & 0xffff;
                }

            }
            return packSize( width, height);
        }

        return packSize( 0, 0);
    }
    
     /**
      * x and y are the parent's absolute origin, and this box draws at that point plus its own
      * offset. note records how far painting got and is printed if an Exception escapes.
      */
     public void paintContent( final Graphics g, int offX, int offY ) {

        String note = "";

         try {
            if ( (content.type & 0xf0) != 0) {
                 note = note + "C";

                 note = note + "R";

                // Paints children from last to first, so lower indexes are drawn later and cover
                // higher ones. Only children with a non-zero 131074 attribute are painted, each
                // through paintNode with this box's absolute origin.
                for (int idx = children.length-1; idx >= 0 ; idx -= 1) {
                    if (children[ idx].style.get( 131074 ) != 0) {
                        paintNode( g, children[ idx], offX + offsetX, offY + offsetY);
                    }
                }
            }

            else {
                 note = note + "S";

                int color;

                // background is drawn only when the alpha byte is set
                if ( ((color = style.get( 65536)) & 0xff000000) != 0 ){
                    g.setColor( color);
                    g.fillRect( offX + offsetX, offY + offsetY, width, height);
                }

                // Image leaf: the image is aligned in the box by attributes 1 and 0, and alignment
                // 3 on an axis sets that axis's step to the image size, so the image repeats
                // across the box.
                if ( content.type == 2 ){

                    note = note + "I";

                    Image image = (Image) CanvasController.imageCache.get( content.value );



                    // A missing image is only recorded in note; any exception from the calls below
                    // is caught with the rest.
                    if ( image == null ){
                        note = note + "N";

                    }

                    int ty = offY+offsetY;
                    int tx = offX+offsetX;
                    int th = height;
                    int tw = width;

                     switch ( style.get( 1)){
                        case 1:
                            ty += (height - image.getHeight()) / 2;
                            break;
                        case 2:
                            ty += height - image.getHeight();
                            break;
                        case 3:
                            th = image.getHeight();
                            break;
                        default:
                            break;
                    }

                    switch ( style.get( 0)){
                        case 0:
                            break;
                        case 2:
                            tx += width - image.getWidth();
                            break;
                        case 1:
                            tx += (width - image.getWidth()) / 2;
                            break;
                        case 3:
                            tw = image.getWidth();
                            break;
                    }

                    note = note + "D";



                    // tile the image over the box
                    for( int x=0; x < width; x += tw ){
                        for( int y=0; y < height; y += th ){
                            g.drawImage( image, tx + x, ty + y, Graphics.LEFT + Graphics.TOP);
                        }
                    }
                }


            }
        }
        catch (java.lang.Exception _ex) {
            String t;
            
            // The note shows which branch failed, such as CR for a container or SID for an image
            // that reached drawing.
            t = "render failure " + note;
            System.err.println( t + ": " + _ex );
        }
    }

   /**
    * Copies geometry back from a Sprite made by saveState; content, style and children are left as
    * they are.
    */
   public final void restoreState( Sprite sp ){
       this.offsetX = sp.x;
       this.offsetY = sp.y;
       this.width = sp.width;
       this.height = sp.height;
   }
    
   /**
    * Snapshots position and size into a new Sprite owned by this box, with no child sprites.
    */
   public final Sprite saveState(){
       Sprite sp = new Sprite();
       sp.owner = this;
       sp.x = this.offsetX;
       sp.y = this.offsetY;
       sp.width = this.width;
       sp.height = this.height;
       sp.children = null;
       return sp;
   }
    
       /**
        * Pre-order walk that calls hide on each non-null owner in the subtree, this box's owner
        * before its children's.
        */
       public final void refreshTree(){
       if ( content.owner != null ){
           content.owner.hide();
       }
       if ( (content.type & 0x000000f0) != 0 ){
           int idx;

           idx = 0;
           while ( idx < children.length) {
               children[ idx].refreshTree();
               idx += 1;
           }
       }
   }
    
   /**
    * Draws the content first and the owner after it, so the owner's drawing lands on top. A
    * non-zero 131080 attribute clips both to the box rectangle, and the previous clip is saved
    * first and restored afterwards, so siblings painted later are not clipped to this box.
    */
   public static final void paintNode( Graphics g, RenderBox rb, int x, int y ){
                if (rb.style.get( 131080) == 0) {
                    rb.paintContent(g, x, y);
                    if (rb.content.owner != null) {
                        rb.content.owner.paint(rb, g, x, y);
                    }
                }
                else {
                    // clipped to the box
                    int[] state = TextUtils.saveClip( g );
                    g.setClip(x + rb.offsetX, y + rb.offsetY, rb.width, rb.height);
                    rb.paintContent(g, x, y);
                    if (rb.content.owner != null) {
                        rb.content.owner.paint(rb, g, x, y);
                    }
                    TextUtils.restoreClip( g, state );
                }
   }

    /**
     * Ticks the children with a non-zero 131073 attribute depth first, then this box's owner, so
     * an owner sees its subtree already ticked.
     */
    public final void  tick(){
                int i;
                if ((content.type & 0x000000f0) != 0) {
                    i = 0;
                    while (i < children.length) {
                        if (children[ i].style.get( 131073) != 0) {
                            children[ i].tick();
                        }

                        i += 1;
                    }
                }

                if (content.owner != null) {
                    content.owner.tick( this);
                }
    }

    /**
     * Works bottom-up: the focused descendant loses focus before this box's owner is told, the
     * reverse of the order in focus. focusIndex is kept, so a later focus returns to the same
     * child.
     */
    public final void  unfocus(){

                if ( ((content.type & 0x000000f0) != 0) && (focusIndex != -1) ){
                    children[ focusIndex].unfocus();
                }
                if ( content.owner != null ){
                    content.owner.focusLost( this);
                }
    }
    
            /**
             * Does nothing unless the 131075 attribute is non-zero; otherwise it tells this box's
             * owner first and then focuses the child at focusIndex, working top-down.
             */
            public final void focus(){
                if ( style.get( 131075) != 0 ){
                    if ( content.owner != null ){
                        content.owner.focusGained( this );
                    }
                    if ( ((content.type & 0x000000f0) != 0) && (focusIndex != -1) ){
                        children[ focusIndex].focus();
                    }
                }
        }

   /**
    * The Evaluator value is read from the rule's attributes, not from this box's style.
    */
   public final int evaluate(ActorType type){
       return content.attributes.getValue(type);
   }

}
