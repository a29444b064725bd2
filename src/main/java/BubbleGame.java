/*
 * Runs a line-cutting area game on a MIDP canvas, keeping all its state in static fields. The
 * playfield outline is two linked lists of Segment, with horizontal edges storing their y in x,
 * and the cursor walks along them. Stepping off the outline starts a cut, which commitMove closes
 * into a new outline when the cut meets an edge. tickFrame drives each frame, calling updateMenu
 * while a transition runs and updateGameplay otherwise, and paint draws from the same fields.
 * setState starts a transition that updateTransition completes through leaveState, enterState,
 * updateState and layoutScreen, and options and progress persist as a ten-byte record.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class BubbleGame{
  /**
   * Single generator behind randomRange.
   */
  private static final Random random=new Random();
  /**
   * Frame bounds in pixels, set by setupLayout so that width and height are whole multiples of
   * stepSize and every cursor step lands exactly on an edge.
   */
  public static int topY,bottomY,leftX,rightX;
  /**
   * moveDir picks the cursor sprite pair: moveCursor sets 0 or 1 for steps toward smaller or
   * larger y, and 2 or 3 for x. animFrame cycles 0..7 and its top bit picks the frame, so the
   * sprite is 10+2*moveDir+(animFrame>>2).
   */
  public static int cursorX=0,cursorY=0,moveDir=0,animFrame=0;
  /**
   * horizontal is true while the cursor moves along a horizontal edge or cut segment; cutEnabled
   * must be set for startPendingMove to leave the outline.
   */
  public static boolean horizontal=true,cutEnabled=false;
  /**
   * The outline edge under the cursor, or during a cut the cut segment being extended; its x is
   * the fixed coordinate and low..high its span.
   */
  public static Segment currentSegment;
  /**
   * Pixels per cursor step, a 64th of the shorter screen side; it also scales agent speed and how
   * fast the capture markers rise.
   */
  public static int stepSize=1;
  public static Segment verticalEdges=null,horizontalEdges=null;
  /**
   * Area of the part of the field still in play; each commitMove lowers it by the captured area.
   */
  public static int remainingArea=0;
  /**
   * Where the captured-percentage label is drawn; updateBubbles lifts labelY by stepSize on each
   * animation step.
   */
  public static int labelX=0,labelY=0;
  /**
   * -1 when no capture animation runs; commitMove sets it to 0, and updateBubbles counts it to 16
   * on even frames before setting it back to -1.
   */
  public static int animTimer=-1;
  /**
   * Two digits and a percent sign: commitMove writes the captured share here, and drawScoreBar
   * writes the share still needed into barPercentChars.
   */
  public static final char[] percentChars={'0','0','%'};
  public static final char[] barPercentChars={'0','0','%'};
  /**
   * True while a cut is being drawn; moveCursor then routes steps to moveEndpoint instead of
   * tryMove.
   */
  public static boolean pendingMove=false;
  /**
   * cutHorizontals and cutVerticals hold the cut being drawn, and inside commitMove the rebuilt
   * outline before it replaces the edge lists; savedSegment is the outline edge the cut left.
   */
  public static Segment cutHorizontals,cutVerticals,savedSegment;
  /**
   * Position along savedSegment where the cut left it; resetLevel(false) puts the cursor back
   * there, and rebuildPending closes the outline at it.
   */
  public static int pivot;
  /**
   * pendingHorizontal is the orientation of savedSegment; lastSideFlag is true when the cut
   * segment grows at its high end, as set by selectSegment.
   */
  public static boolean pendingHorizontal=true,lastSideFlag=true;
  /**
   * Remaining area below which a capture ends the level; configureLevel sets it from remainShare.
   */
  public static int threshold=0;

  public static final CanvasController controller=CanvasController.getInstance();

  /**
   * saveData[0] is set to 3 on load or reset; entries 1..4 keep the most lives held on reaching
   * levels 3, 6, 9 and 12.
   */
  public static final byte[] saveData=new byte[5];
  public static int savedLevel,score=0,level=0,savedLives,lives=3;
  /**
   * areaTotal is the frame area from setupLayout and the divisor for score and bar scaling.
   */
  public static int remainShare=600,leaderDelay=-20,areaTotal,bestScore=0;
  /**
   * Extra points in quarters: addPoints adds amount*bonusRate/4 on top of amount.
   */
  public static byte bonusRate=0;
  public static MIDlet midlet;
  /**
   * Index of the picture held in currentImage, or -1 when none; loadImage returns at once when
   * asked for the same index again.
   */
  public static int loadedImageIndex=-1;
  /**
   * Set after a picture fails to load; from then on pictures come from level/3%4 instead of
   * level/3%6.
   */
  public static boolean useFallback=false;
  public static Image[] imageCache=null;

  public static boolean levelCleared;
  public static int animOffset,pendingArea;
  /**
   * state picks the screen: 32..95 are menu screens, 97 is play, 101 pause, 103 stopped, 104..106
   * the result sequence and 127 exit. Negative values are pseudo states that enterState resolves.
   * nextState and transitionCount drive the transition that updateTransition runs.
   */
  public static byte state=0,nextState=0,transitionCount=0;
  public static boolean transitioning=false;
  /**
   * When set, the transition ends on the frame the state switches, with no count-down afterwards;
   * setState sets it from !backTrack.
   */
  private static boolean instantTransition=false;
  /**
   * A state request made in state 0 or during a transition, replayed by updateGameplay on its next
   * run; 0 means none.
   */
  public static byte queuedState=0;
  public static boolean queuedFlagA,queuedFlagB;
  /**
   * Frames since the current state was entered; updateState resets it, and most animations are
   * timed from it.
   */
  public static int frameCounter=0;
  /**
   * Where the soft keys lead back to through handleSoftKeys; leaveState and updateState set it.
   */
  public static byte lastState=0;
  public static int selectedIndex=0;
  public static int[] selectionValues=new int[6];
  /**
   * Flag arrays from the controller: keysDown for held keys and keysPressed for presses, which
   * updateGameplay clears after each frame. Indexes 0..3 move the cursor, 4 enables cutting and 5
   * pauses.
   */
  public static boolean[] keysDown=controller.heldFlags();
  public static boolean[] keysPressed=controller.pressedFlags();
  public static boolean vibrateOn=true;
  public static boolean soundOn=true;
  public static Font largeFont=null;
  public static int largeFontHeight=10;
  public static Font smallFont=null;
  public static int smallFontHeight=0;
  public static Canvas canvas=null;
  public static Graphics canvasGraphics=null;
  public static int screenWidth,screenHeight;
  /**
   * gap is the spacing between top-band icons; topMargin and rowWidth place menu and title rows.
   */
  private static int gap,topMargin,spacing;
  private static byte barHeight;
  public static int barWidth;
  private static int rowWidth;
  public static Image titleImage=null;
  public static Image[] sprites=null;
  public static String[] menuItems=null;
  public static int displayScore=0;
  public static Image backgroundImage=null;
  public static Graphics bufferGraphics=null;
  public static Image currentImage=null;
  /**
   * Layout values that layoutScreen fills per state. In state 97 they place the bar and are copied
   * into barX..barTick; in 104 spriteX is a sprite index and spriteY a slide limit.
   */
  public static int spriteX=0,spriteY=0,altX=0,altY=0,barX=0,barY=0,barFill=0,barTick=0;
  /**
   * Progress marker that drawBubbles updates as it draws.
   */
  public static volatile String paintStep;

  /**
   * Only play (97) can pause; the switch to 101 finishes on its first frame because backTrack is
   * false.
   */
  private static void pauseIfPlaying(){
    if(state==97)BubbleGame.setState((byte)101,false,false);
  }

  public static void resumeGame(){
    // Switches on the next frame, then counts nine frames back down, and play input resumes only
    // after that.
    if(state==101)BubbleGame.setState((byte)97,false,true);
  }

  public static void stopGame(){
    // Only from play or pause: the picture and the level are dropped, so the next start reloads
    // them.
    if(state==101||state==97){
      BubbleGame.setState((byte)103,false,false);
      loadedImageIndex=-1;
      currentImage=null;
      BubbleGame.resetLevel(true);
      BubbleGame.collectGarbage();
      System.out.println("***\n* Bouncers = "+Ball.activeCount+" active / "+Ball.pool.length);
    }
  }

  /**
   * From results or pause the game restarts through -1; in state 0 the start through -1 is queued
   * in place of any earlier request.
   */
  public static void startGame(){
    if(state==103||state==102){
      BubbleGame.setState((byte)-1,false,false);
    }else if(state==0){
      queuedState=-1;
      queuedFlagB=queuedFlagA=false;
    }else if(state==101)BubbleGame.setState((byte)-1,false,false);
  }

  /**
   * A new level is the bare frame. Horizontal edges at topY and bottomY go in horizontalEdges, where
   * x holds the y coordinate (see drawSegments); vertical edges at leftX and rightX go in
   * verticalEdges.
   */
  private static void buildLevel(){
    BubbleGame.resetLevel(true);
    horizontalEdges=Segment.merge(horizontalEdges,Segment.create(bottomY,leftX,rightX));
    horizontalEdges=Segment.merge(horizontalEdges,Segment.create(topY,leftX,rightX));
    verticalEdges=Segment.merge(verticalEdges,Segment.create(rightX,topY,bottomY));
    verticalEdges=Segment.merge(verticalEdges,Segment.create(leftX,topY,bottomY));

    int k;
    // k is in 0..7. Bit 0 picks the first or second vertical edge in the list and the start
    // direction; bit 1 picks the low or high end. For k=5 the cursor starts at the low end of the
    // second edge with moveDir 0.
    currentSegment=((k=BubbleGame.randomRange(0,8))&1)==0?verticalEdges:verticalEdges.next;
    BubbleGame.horizontal=false;
    BubbleGame.cursorX=currentSegment.x;
    BubbleGame.cursorY=(k&2)==0?currentSegment.low:currentSegment.high;
    BubbleGame.moveDir=(k&1)==0?1:0;
    // remainingArea is the area still in play, full at the start.
    remainingArea=areaTotal;
  }

  /**
   * With resetAll the pools shrink to one fresh Agent and Ball and the outline is freed. Otherwise
   * a cut in progress is abandoned, and the cursor returns to savedSegment at pivot, with pivot
   * and the segment's x placed by orientation. In both cases the cut lists are freed, the leader
   * is reset and cutEnabled is refreshed from soundOn.
   */
  private static void resetLevel(boolean resetAll){
    if(resetAll){
      Agent.pool=new Agent[1];
      Agent.pool[0]=new Agent();
      Ball.pool=new Ball[1];
      Ball.pool[0]=new Ball();
      Segment.free(horizontalEdges);
      Segment.free(verticalEdges);
      horizontalEdges=null;
      verticalEdges=null;
      currentSegment=null;
    }else if(pendingMove){
      currentSegment=savedSegment;
      cursorX=pendingHorizontal?pivot:currentSegment.x;
      cursorY=pendingHorizontal?currentSegment.x:pivot;
      horizontal=pendingHorizontal;
      pendingMove=false;
    }

    savedSegment=null;
    Segment.free(cutHorizontals);
    Segment.free(cutVerticals);
    cutVerticals=cutHorizontals=null;
    // Faces the cursor along its edge: 2 when horizontal, 0 when vertical.
    moveDir=horizontal?2:0;
    Agent.resetLeader();
    cutEnabled=soundOn;
  }

  /**
   * a is drawn as horizontal lines at y=a.x, and b as vertical lines at x=b.x.
   */
  private static void drawSegments(Segment a,Segment b,Graphics g){
    for(;a!=null;a=a.next)
      g.drawLine(a.low,a.x,a.high,a.x);
    for(;b!=null;b=b.next)
      g.drawLine(b.x,b.low,b.x,b.high);
  }

  /**
   * Ball and agent updates run first, and when either returns true the frame's input is skipped.
   * Key 5 pauses before any move is tried.
   */
  private static void handleInput(){
    if(Ball.moveAndCollide())return;
    if(Agent.tryDispatch())return;
    if(keysDown[4])cutEnabled=true;
    if(keysDown[5]){
      BubbleGame.pauseIfPlaying();
      return;
    }

    BubbleGame.updateBubbles();
    // Key 0 steps toward smaller y, 1 toward larger y, 2 toward smaller x and 3 toward larger x;
    // opposing keys cancel, since -stepSize+stepSize is 0.
    int hMove=0,vMove=0;
    if(keysDown[0])vMove=0-BubbleGame.stepSize;
    if(keysDown[1])vMove+=BubbleGame.stepSize;
    if(keysDown[2])hMove=0-BubbleGame.stepSize;
    if(keysDown[3])hMove+=BubbleGame.stepSize;
    // A step along the current edge is tried first and ends the frame if it succeeds; only then is
    // the other axis tried as a turn.
    if(BubbleGame.horizontal){
      if(hMove!=0&&BubbleGame.moveCursor(hMove,false))return;
      if(vMove!=0&&!BubbleGame.moveCursor(vMove,true))return;
    }else{
      if(vMove!=0&&BubbleGame.moveCursor(vMove,false))return;
      if(hMove!=0)BubbleGame.moveCursor(hMove,true);
    }
  }

  private static void updateBubbles(){
    // Runs only while the capture animation is active and only on even frames, so its 17 steps
    // span about 34 frames.
    if(BubbleGame.animTimer<=-1||(BubbleGame.frameCounter&1)!=0)return;
    BubbleGame.animTimer++;
    if(BubbleGame.animTimer>16)BubbleGame.animTimer=-1;
    BubbleGame.labelY-=BubbleGame.stepSize;
    int i;
    // Pool entries past the active count with dirY set are rising markers; they climb by stepSize
    // and are cleared on the last step. Agents past index 0 with state below -1 are handled the
    // same way.
    for(i=Ball.activeCount;i<Ball.pool.length;i++){
      if(Ball.pool[i].dirY){
        if(BubbleGame.animTimer<0)Ball.pool[i].dirY=false;
        else Ball.pool[i].y-=BubbleGame.stepSize;
      }
    }

    for(i=1;i<Agent.pool.length;i++){
      if(Agent.pool[i].state<(byte)-1){
        if(BubbleGame.animTimer<0)Agent.pool[i].state=(byte)-1;
        else Agent.pool[i].position-=BubbleGame.stepSize;
      }
    }

    // Agents are respawned only once the animation has ended.
    if(BubbleGame.animTimer<0)Agent.spawnAgents();
  }

  /**
   * Tries a step of lowDelta along the current edge, or across it when swapSide is set. horizontal
   * is flipped first so the position and lists chosen match the new direction. It is flipped back
   * on failure, so a refused turn changes nothing.
   */
  private static boolean moveCursor(int lowDelta,boolean swapSide){
    if(swapSide)BubbleGame.horizontal=!BubbleGame.horizontal;
    // newPos lies along the direction after any flip: x when horizontal, y otherwise.
    int newPos=(BubbleGame.horizontal?BubbleGame.cursorX:BubbleGame.cursorY)+lowDelta;
    if(pendingMove?BubbleGame.moveEndpoint(newPos,swapSide)
        :BubbleGame.horizontal?BubbleGame.tryMove(BubbleGame.cursorY,BubbleGame.cursorX,newPos,swapSide,BubbleGame.horizontalEdges,BubbleGame.verticalEdges)
        :BubbleGame.tryMove(BubbleGame.cursorX,BubbleGame.cursorY,newPos,swapSide,BubbleGame.verticalEdges,BubbleGame.horizontalEdges)){
      if(BubbleGame.horizontal){
        BubbleGame.cursorX=newPos;
        BubbleGame.moveDir=lowDelta<0?2:3;
      }else{
        BubbleGame.cursorY=newPos;
        BubbleGame.moveDir=lowDelta<0?0:1;
      }
      // animFrame wraps through 0..7, and cutEnabled is refreshed from soundOn after every
      // successful step.
      if(++BubbleGame.animFrame>7)BubbleGame.animFrame=0;
      BubbleGame.cutEnabled=soundOn;
      return true;
    }
    if(swapSide)BubbleGame.horizontal=!BubbleGame.horizontal;
    return false;
  }

  /**
   * Handles a step during a cut. With direction false the cut segment is extended to releasePos;
   * with true a new cut segment turns off at the cursor. Reaching an outline edge at releasePos
   * completes the cut through commitMove.
   */
  private static boolean moveEndpoint(int releasePos,boolean direction){
    if(!direction){
      // From level 12 the cut may not back up over itself, and a step back onto the fixed end,
      // which would give zero length, is refused.
      if(level>=12&&(lastSideFlag?releasePos<currentSegment.high:releasePos>currentSegment.low))return false;
      if(releasePos==(lastSideFlag?currentSegment.low:currentSegment.high))return false;
    }

    Segment s;
    if(BubbleGame.horizontal){
      // Hitting a line of the cut itself is refused below level 6 and from level 6 on costs a life
      // (cause 1).
      if((s=BubbleGame.findSegmentAt(releasePos,BubbleGame.cursorY,BubbleGame.cutVerticals))!=null){
        if(level<6)return false;
        else{
          BubbleGame.showResult(BubbleGame.cursorX,BubbleGame.cursorY,1);
          return true;
        }
      }
      s=BubbleGame.findSegmentAt(releasePos,BubbleGame.cursorY,BubbleGame.verticalEdges);
    }else{
      if((s=BubbleGame.findSegmentAt(releasePos,BubbleGame.cursorX,BubbleGame.cutHorizontals))!=null){
        if(level<6)return false;
        else{
          BubbleGame.showResult(BubbleGame.cursorX,BubbleGame.cursorY,1);
          return true;
        }
      }
      s=BubbleGame.findSegmentAt(releasePos,BubbleGame.cursorX,BubbleGame.horizontalEdges);
    }
    if(direction){
      if(BubbleGame.horizontal)BubbleGame.cutHorizontals=BubbleGame.selectSegment(BubbleGame.cursorY,BubbleGame.cursorX,releasePos,BubbleGame.cutHorizontals);
      else BubbleGame.cutVerticals=BubbleGame.selectSegment(BubbleGame.cursorX,BubbleGame.cursorY,releasePos,BubbleGame.cutVerticals);
    }else if(lastSideFlag)BubbleGame.currentSegment.high=releasePos;else BubbleGame.currentSegment.low=releasePos;
    if(s!=null)BubbleGame.commitMove(s);
    return true;
  }

  /**
   * axis is the line the cursor moves on (y when horizontal), lowPos the current position along it
   * and highPos the target. listA holds edges of the current orientation and listB the other
   * orientation. A turn at a corner of currentSegment switches to the edge ending at the cursor if
   * highPos lies within it, and is refused if there is no such edge. A step inside
   * currentSegment's span just moves. Anything else is tried as the start of a cut.
   */
  private static boolean tryMove(int axis,int lowPos,int highPos,boolean direction,Segment listA,Segment listB){
    if(direction){
      Segment s=null;
      if(BubbleGame.currentSegment.high==axis||BubbleGame.currentSegment.low==axis){
        if((s=BubbleGame.findSegmentEndingAt(axis,lowPos,listA))==null)return false;
        else if(highPos>=s.low&&highPos<=s.high){
          BubbleGame.currentSegment=s;
          return true;
        }
      }
      return BubbleGame.startPendingMove(axis,lowPos,highPos,listB,!BubbleGame.horizontal);
    }else if(highPos>=BubbleGame.currentSegment.low&&highPos<=BubbleGame.currentSegment.high)return true;
    else return BubbleGame.startPendingMove(axis,lowPos,highPos,listB,BubbleGame.horizontal);
  }

  /**
   * A cut starts only while cutEnabled is set, either from key 4 or carried from soundOn after a
   * step or reset, and only into a point isCovered counts as inside. savedSegment and pivot record
   * where it left the outline so resetLevel(false) can put the cursor back.
   */
  private static boolean startPendingMove(int axis,int lowPos,int highPos,Segment obstacles,boolean side){
    if(!BubbleGame.cutEnabled)return false;
    else if(!BubbleGame.isCovered(axis,highPos,obstacles))return false;
    BubbleGame.pendingMove=true;
    BubbleGame.savedSegment=BubbleGame.currentSegment;
    // In either case pivot is the position along the edge being left: lowPos for a straight step
    // off, axis for a turn; side is that edge's orientation.
    BubbleGame.pivot=(BubbleGame.pendingHorizontal=side)==BubbleGame.horizontal?lowPos:axis;
    BubbleGame.selectSegment(axis,lowPos,highPos,null);
    if(BubbleGame.horizontal)BubbleGame.cutHorizontals=BubbleGame.currentSegment;else BubbleGame.cutVerticals=BubbleGame.currentSegment;
    Segment s;
    // A first step that already lands on an edge completes the cut at once. Otherwise
    // Agent.initLeader gets the orientation and whether the cut starts at its low end.
    if((s=BubbleGame.findSegmentAt(highPos,axis,obstacles))!=null)BubbleGame.commitMove(s);else Agent.initLeader(BubbleGame.horizontal,lowPos==BubbleGame.currentSegment.low);
    return true;
  }

  /**
   * Parity test along the edge list: each edge whose span contains axis flips parity, and the
   * answer is read at the first edge whose x reaches limit. The early stop only works if the list
   * is ordered by x, the same order matchSegment relies on.
   */
  public static boolean isCovered(int axis,int limit,Segment segs){
    boolean parity=true;
    // mode records an edge touched at one end: -1 at its low end, 1 at its high end. A following
    // touch at the opposite end passes through a corner and skips the flip, so it counts once; a
    // touch at the same end flips again, so a turn-back counts twice.
    int mode=0;
    for(;segs!=null;segs=segs.next){
      if(axis<segs.low||axis>segs.high)continue;
      if(axis==segs.low)switch (mode){
        case 1:
          mode=69;
          break;
        case-1:
          mode=0;
          break;
        default:
          mode=-1;
          break;
      }else if(axis==segs.high)switch (mode){
        case 1:
          mode=0;
          break;
        case-1:
          mode=69;
          break;
        default:
          mode=1;
          break;
      }

      if(mode!=69)parity=!parity;else mode=0;
      // Only edges spanning axis get here. Frame-only example with vertical edges at 10 and 100
      // and limit 50: x=10 flips parity to false, then x=100 flips it back to true and, being past
      // 50, returns true. With limit 5 the first edge returns false.
      if(segs.x>=limit)return parity;
    }

    // No spanning edge at or past limit means outside.
    return false;
  }

  /**
   * Makes the segment on line a between b and c the currentSegment. lastSideFlag notes whether c,
   * the cursor's new end, became its high end.
   */
  private static final Segment selectSegment(int a,int b,int c,Segment L){
    currentSegment=Segment.create(a,b,c);
    lastSideFlag=c==currentSegment.high;
    return Segment.merge(L,BubbleGame.currentSegment);
  }

  /**
   * Sweeps the strips between consecutive entries of b. Within a strip, the entries of a spanning
   * the whole strip are paired in list order, and each pair encloses (U-D)*(right.x-left.x). For
   * the frame alone, verticals at 10 and 100 and horizontals at y 20 and 200 give 90*180=16200.
   * With g set, each rectangle is also painted.
   */
  private static int computeArea(Segment a,Segment b,Graphics g){
    int area=0;
    while(b.next!=null){
      int D=b.x,U=b.next.x;
      Segment left=null,right;
      for(Segment c=a;c!=null;c=c.next){
        if(c.low>D||c.high<U)continue;
        else if(left==null)left=c;else{
          right=c;
          area+=(U-D)*(right.x-left.x);
          if(g!=null)BubbleGame.drawFillSegment(g,b,left.x,right.x-left.x);
          left=null;
        }
      }

      b=b.next;
    }

    return area;
  }

  /**
   * Clips to the strip's x range and the rectangle's y range, then draws the whole frame fill so
   * only that rectangle shows. Sprite 29 goes at the frame centre, and sprite 30, if present, at
   * fractions (5/8,1/4), (3/4,3/4) and (1/4,7/8) of the frame. The clip is then reset to the full
   * screen.
   */
  private static void drawFillSegment(Graphics g,Segment segment,int offset,int amount){
    int a=segment.x;
    g.setClip(a,offset,segment.next.x-a,amount);
    g.setColor(-1);
    g.fillRect(leftX,BubbleGame.topY,rightX-leftX,BubbleGame.bottomY-topY);
    g.drawImage(BubbleGame.sprites[29],rightX+leftX>>1,bottomY+topY>>1,Graphics.HCENTER|Graphics.VCENTER);
    if(sprites[30]!=null){
      g.drawImage(sprites[30],leftX+(5*(rightX-leftX)>>3),topY+(bottomY-topY>>2),Graphics.HCENTER|Graphics.VCENTER);
      g.drawImage(sprites[30],leftX+(3*(rightX-leftX)>>2),topY+(3*(bottomY-topY)>>2),Graphics.HCENTER|Graphics.VCENTER);
      g.drawImage(sprites[30],leftX+(rightX-leftX>>2),topY+(7*(bottomY-topY)>>3),Graphics.HCENTER|Graphics.VCENTER);
    }
    g.setClip(0,0,screenWidth,screenHeight);
  }

  /**
   * Closes the cut on seg1: the cut is rebuilt one way round, the enclosed areas are compared, and
   * the resulting outline replaces both edge lists. It then scores, updates the label and
   * percentage, and redraws the level layer.
   */
  private static final void commitMove(Segment seg1){
    try{
      // Copies are taken before rebuildPending changes the cut lists, so the other side can still
      // be built from them.
      Segment cloneB=Segment.copy(cutVerticals),cloneA=Segment.copy(cutHorizontals);
      BubbleGame.rebuildPending(true,seg1,BubbleGame.savedSegment);
      int remaining;
      // keep the side with the smaller enclosed area
      if((remaining=BubbleGame.computeArea(cutHorizontals,cutVerticals,null))<remainingArea-remaining){
        Segment.free(cutVerticals);
        Segment.free(cutHorizontals);
        cutVerticals=cloneB;
        cutHorizontals=cloneA;
        BubbleGame.rebuildPending(false,seg1,BubbleGame.savedSegment);
        // remaining becomes the other side's area. With remainingArea 16200 and a first side of
        // 4000, remaining is 12200 and 4000 counts as captured.
        remaining=BubbleGame.remainingArea-remaining;
      }else{
        Segment.free(cloneB);
        Segment.free(cloneA);
      }

      BubbleGame.pendingMove=false;
      Segment.free(BubbleGame.horizontalEdges);
      Segment.free(BubbleGame.verticalEdges);
      BubbleGame.horizontalEdges=BubbleGame.cutHorizontals;
      BubbleGame.verticalEdges=BubbleGame.cutVerticals;
      cutVerticals=cutHorizontals=null;
      BubbleGame.animTimer=0;
      BubbleGame.labelX=BubbleGame.cursorX;
      BubbleGame.labelY=BubbleGame.cursorY-(sprites[0].getHeight()>>1);
      // Captured share in percent, written as two digits: 4000 of 16200 gives 24, so '2' and '4'.
      long percent=(remainingArea-remaining)*100/areaTotal;
      percentChars[1]=(char)(48L+percent%10L);
      percentChars[0]=(char)(48L+percent/10L%10L);
      BubbleGame.addScore((long)(remainingArea-remaining));
      BubbleGame.remainingArea=remaining;
      // Falling below threshold ends the level. The overshoot is scored as a bonus, and cause 0
      // means no life is lost.
      if(BubbleGame.remainingArea<threshold){
        BubbleGame.addScore((long)(threshold-BubbleGame.remainingArea));
        showResult(cursorX,cursorY,0);
      }
      // The edge lists were replaced, so currentSegment is mapped to the matching entry of the new
      // list for its orientation.
      currentSegment=matchSegment(currentSegment,horizontal?horizontalEdges:verticalEdges);
      Agent.resetLeader();
      Ball.removeInactive();
      Agent.stepAgents();
      drawLevelFrame(true);
      return;
    }catch(RuntimeException e){
      throw e;
    }
  }

  /**
   * Adds to the cut lists the stretch of outline that closes the cut on the side chosen by
   * clockwise. When the cut ends on the edge it left, only the part of that edge between pivot and
   * the arrival point is needed. Otherwise it walks from the arrival point toward edge.low or
   * edge.high, then from each segment's far end to the outline segment meeting it, alternating
   * lists. The walk stops at the entry matching savedSegment and finishes with the piece of it up
   * to pivot.
   */
  private static final void rebuildPending(boolean clockwise,Segment edge,Segment from){
    boolean track=!BubbleGame.horizontal;
    // The short way is taken only when the arrival point lies on the chosen side of pivot.
    if(edge==from&&(clockwise&&BubbleGame.currentSegment.x>BubbleGame.pivot||!clockwise&&BubbleGame.currentSegment.x<BubbleGame.pivot)){
      Segment altPath=Segment.create(edge.x,BubbleGame.pivot,BubbleGame.currentSegment.x);
      if(track){
        BubbleGame.cutHorizontals=Segment.merge(BubbleGame.cutHorizontals,altPath);
        return;
      }
      BubbleGame.cutVerticals=Segment.merge(BubbleGame.cutVerticals,altPath);
      return;
    }
    // mainRef is savedSegment as found in the current outline list, and it ends the walk.
    Segment mainRef=matchSegment(from,(BubbleGame.pendingHorizontal?BubbleGame.horizontalEdges:BubbleGame.verticalEdges));
    int endY=clockwise?edge.low:edge.high;
    // mainPath is a temporary start for the walk and is freed at the end; copies of each visited
    // segment are what go into the lists.
    Segment mainPath=Segment.create(edge.x,BubbleGame.currentSegment.x,endY);
    Segment curMain=mainPath;
    int prevEndingY=BubbleGame.currentSegment.x;
    // walk the outline from the cut back to the reference segment, alternating lists
    while(curMain!=mainRef){
      int endingX=curMain.x;
      if(track){
        BubbleGame.cutHorizontals=Segment.merge(BubbleGame.cutHorizontals,Segment.create(curMain.x,curMain.low,curMain.high));
        // The next segment is the one in the other list ending at this segment's far end, the end
        // not shared with the previous segment.
        curMain=findSegmentEndingAt(curMain.low==prevEndingY?curMain.high:curMain.low,curMain.x,BubbleGame.verticalEdges);
      }else{
        BubbleGame.cutVerticals=Segment.merge(BubbleGame.cutVerticals,Segment.create(curMain.x,curMain.low,curMain.high));
        curMain=findSegmentEndingAt(curMain.low==prevEndingY?curMain.high:curMain.low,curMain.x,BubbleGame.horizontalEdges);
      }
      prevEndingY=endingX;
      track=!track;
    }
    if(prevEndingY!=BubbleGame.pivot){
      Segment tail=Segment.create(mainRef.x,prevEndingY,BubbleGame.pivot);
      if(track)BubbleGame.cutHorizontals=Segment.merge(BubbleGame.cutHorizontals,tail);else BubbleGame.cutVerticals=Segment.merge(BubbleGame.cutVerticals,tail);
    }
    BubbleGame.cutHorizontals.coalesce();
    BubbleGame.cutVerticals.coalesce();
    Segment.free(mainPath);
  }

  /**
   * First entry on line x whose span contains pos, ends included.
   */
  public static final Segment findSegmentAt(int x,int pos,Segment list){
    while(list!=null){
      if(x==list.x&&pos>=list.low&&pos<=list.high)return list;
      list=list.next;
    }
    return null;
  }

  /**
   * First entry on line axis with an end exactly at lowPos.
   */
  public static final Segment findSegmentEndingAt(int axis,int lowPos,Segment list){
    while(list!=null){
      if(axis==list.x&&(list.low==lowPos||list.high==lowPos))return list;
      list=list.next;
    }
    return null;
  }

  /**
   * Returns the entry at segment's x that contains it or lies within it, or segment itself. It
   * stops at the first larger x, so list must be sorted by x.
   */
  private static final Segment matchSegment(Segment segment,Segment list){
    while(list!=null){
      if(list==segment)return segment;
      else if(list.x==segment.x){
        if(segment.low>=list.low&&segment.high<=list.high)return list;else if(list.low>=segment.low&&list.high<=segment.high)return list;
      }else if(list.x>segment.x)return segment;
      list=list.next;
    }
    return segment;
  }

  /**
   * Negates a negative draw, then takes n%(max-min)+min; for n=-13 and (0,8) that gives 13%8+0=5.
   */
  public static final int randomRange(int min,int max){
    int n;
    if((n=random.nextInt())<0)n=-n;
    return n%(max-min)+min;
  }

  /**
   * cause 0 marks a cleared level; 1 to 4 (own line, leader, spark, ball) cost a life. The
   * position goes into selectionValues[0..1] for the result animation; in states 32..95 the same
   * array holds menu highlight levels.
   */
  public static final void showResult(int x,int y,int cause){
    selectionValues[0]=x;
    selectionValues[1]=y;
    BubbleGame.selectionValues[2]=cause;
    BubbleGame.levelCleared=cause==0;
    if(!BubbleGame.levelCleared)BubbleGame.lives--;
    BubbleGame.setState((byte)104,false,true);
  }

  /**
   * A cached index returns at once. Otherwise the old image is dropped and collectGarbage runs
   * before loading. A failed load falls back to image 0, and if that fails too the result is
   * false. Errors are rethrown as OutOfMemoryError.
   */
  private static boolean loadImage(int imageIndex){
    if(loadedImageIndex==imageIndex)return true;
    loadedImageIndex=-1;
    currentImage=null;
    collectGarbage();
    if(imageCache!=null&&imageCache.length>imageIndex&&imageCache[imageIndex]!=null){currentImage=imageCache[imageIndex];loadedImageIndex=imageIndex;return true;}
    try{
      // Pictures are resources named by their index, such as /2.jpg.
      currentImage=Image.createImage("/"+Integer.toString(imageIndex)+".jpg");
      collectGarbage();
    }catch(Exception exc){
      if(imageIndex==0)return (currentImage=null)!=null;else return loadImage(0);
    }catch(Error err){
      System.out.flush();
      System.out.print("Oh heck ! mem = ");
      collectGarbage();
      err.printStackTrace();
      throw new OutOfMemoryError("could not an image load :-(");
    }

    if(imageCache!=null&&imageCache.length>imageIndex)imageCache[imageIndex]=currentImage;
    loadedImageIndex=imageIndex;
    return true;
  }

  /**
   * Records and saves a score above the best; enterState uses the result to choose state 34 or
   * 102.
   */
  private static boolean checkNewBest(){
    if(score>bestScore){
      bestScore=score;
      saveProgress();
      return true;
    }
    return false;
  }

  private static boolean noLivesLeft(){
    if(lives<1)return true;
    else return false;
  }

  /**
   * Advances to the next level. Every third level also drops the outline and loads the picture
   * level/3%6, or level/3%4 once a load has failed.
   */
  private static boolean startNewLevel(){
    String state="-";
    try{
      displayScore=score;
      boolean newPicture=++level%3==0;
      MenuHandler.levelMenu=null;
      if(newPicture){
        BubbleGame.resetLevel(true);
        if(useFallback||!loadImage(level/3%6)){
          useFallback=true;
          loadImage(level/3%4);
        }
      }

      state="A";
      boolean save=false;
      // The assignment's value equals (byte)lives, so save becomes true whenever a level's record
      // rises. Reaching level 6 with 2 lives over a stored 1 sets saveData[2]=2 and saves.
      if(level==3&&saveData[1]<lives)save=(saveData[1]=(byte)lives)==(byte)lives;
      if(level==6&&saveData[2]<lives)save=(saveData[2]=(byte)lives)==(byte)lives;
      if(level==9&&saveData[3]<lives)save=(saveData[3]=(byte)lives)==(byte)lives;
      if(level==12&&saveData[4]<lives)save=(saveData[4]=(byte)lives)==(byte)lives;
      state="B";
      if(save){
        MenuHandler.levelMenu=null;
        saveProgress();
      }
      state="C";
      buildLevel();
      state="D";
      configureLevel();
      if(level<=0)return false;
      return true;
    }catch(RuntimeException ex){
      new StringBuffer().append("newLevel: ").append(state);
      throw ex;
    }
  }

  /**
   * Starts a run at savedLevel with savedLives and a zero score. turnTolerance is a third of the
   * heights of sprites 0 and 22 together, so 12 and 9 give 7; Ball.margin is half the width of
   * sprite 18.
   */
  private static void initResources(){
    if(sprites==null||sprites.length==0)throw new RuntimeException("no graphics loaded ... cannot proceed");
    lives=savedLives;
    score=0;
    BubbleGame.addPoints(0);
    level=savedLevel;
    if(useFallback||!loadImage(level/3%6)){
      useFallback=true;
      loadImage(level/3%4);
    }
    Agent.turnTolerance=(sprites[0].getHeight()+sprites[22].getHeight())/3;
    Ball.margin=sprites[18].getWidth()>>1;
    BubbleGame.buildLevel();
    BubbleGame.configureLevel();
  }

  private static void configureLevel(){
    long area=areaTotal;
    // remainShare is in 1/1024 of the field and sets both the target and the bar marker. Level 0
    // gives 750, level 4 gives 550, level 5 gives 500, then 10 less per level; below 200 it becomes
    // 200-level, never below 40.
    BubbleGame.remainShare=BubbleGame.level<5?750-(BubbleGame.level*50):550-(BubbleGame.level*10);
    if(BubbleGame.remainShare<200)BubbleGame.remainShare=200-BubbleGame.level;
    if(BubbleGame.remainShare<40)BubbleGame.remainShare=40;
    // threshold is areaTotal*remainShare/1024. For 16200 at level 0 (750) this gives 11865, so the
    // level ends once more than about 27% is captured.
    BubbleGame.threshold=(int)(area*BubbleGame.remainShare>>10);
    // agentSpeed is 8*(level+4)*stepSize in 128ths; level 0 with stepSize 3 gives 96.
    int agentSpeed=(128*(BubbleGame.level+4)>>4)*BubbleGame.stepSize;
    // leaderDelay is level-32 up to level 15, then climbs half as fast from -16, capped at -8.
    if(BubbleGame.level<16)BubbleGame.leaderDelay=BubbleGame.level-32;
    else BubbleGame.leaderDelay=(BubbleGame.level-16>>1)-16;
    if(BubbleGame.leaderDelay>-8)BubbleGame.leaderDelay=-8;
    // Agent 0 gets agentSpeed+2*stepSize, split into a whole part (speed) and 128ths (step): 102
    // gives speed 0 and step 102.
    Agent.pool[0].speed=agentSpeed+(BubbleGame.stepSize*2);
    Agent.pool[0].step=Agent.pool[0].speed%128;
    Agent.pool[0].speed/=128;
    // (level+3)/4 agents after index 0: none at level 0, one from level 1 and two from level 5.
    // Entries 0..activeCount are reset.
    Agent.activeCount=(BubbleGame.level+3)/4;
    for(int i=0;i<=Agent.activeCount&&i<Agent.pool.length;i++){
      Agent.pool[i].state=-1;
      Agent.pool[i].currentNode=null;
    }

    Agent.speedScale=(agentSpeed*2)/3;
    Agent.spawnAgents();
    // (level+1)/3 balls, so the first appears at level 2.
    Ball.activeCount=(BubbleGame.level+1)/3;
    Ball.speedRange=agentSpeed;
    Ball.reset();
  }

  /**
   * Scores captured area scaled so the whole field is worth 256: 4000 of 16200 gives 1024000/16200
   * = 63.
   */
  private static void addScore(long extra){
    BubbleGame.addPoints((int)((extra<<8)/areaTotal));
  }

  /**
   * The bonus adds amount*bonusRate/4 on top: 63 with bonusRate 2 adds 31, for 94 in all. A score
   * of 0 also resets the shown score.
   */
  public static final void addPoints(int amount){
    score+=amount;
    score+=(amount*BubbleGame.bonusRate)>>2;
    if(score==0)displayScore=score;
  }

  /**
   * Accepts record 1 only at exactly ten bytes; anything else, including a missing store, writes
   * fresh defaults.
   */
  public static boolean loadSave(){
    byte[] buffer;
    if((buffer=BubbleGame.readRecord(1))!=null&&buffer.length==10){
      saveData[0]=3;
      System.arraycopy(buffer,0,saveData,1,4);
      soundOn=(buffer[4]&1)!=0;
      vibrateOn=(buffer[4]&2)!=0;
      bestScore=BubbleGame.unpackInt(5,buffer);
      bonusRate=buffer[9];
      return true;
    }
    return BubbleGame.resetSave();
  }

  /**
   * Layout: bytes 0..3 hold saveData[1..4] and byte 4 the flags (bit 0 sound, bit 1 vibrate).
   * Bytes 5..8 hold bestScore big-endian and byte 9 bonusRate. If building or writing throws, the
   * MIDlet is told to end and an Error is thrown.
   */
  private static boolean saveProgress(){
    try{
      byte[] buffer=new byte[10];
      System.arraycopy(saveData,1,buffer,0,4);
      buffer[4]=(byte)(soundOn?1:0);
      buffer[(byte)4]|=(byte)(vibrateOn?2:0);
      BubbleGame.packInt(5,bestScore,buffer);
      buffer[(byte)9]=bonusRate;
      return BubbleGame.writeRecord(1,buffer);
    }catch(Exception exc){
      exc.printStackTrace();
      midlet.notifyDestroyed();
    }
    throw new Error("<EXIT>");
  }

  private static boolean resetSave(){
    saveData[0]=3;
    saveData[1]=0;
    saveData[2]=0;
    saveData[3]=0;
    saveData[4]=0;
    bonusRate=0;
    soundOn=true;
    vibrateOn=false;
    bestScore=0;
    return BubbleGame.saveProgress();
  }

  /**
   * Opens the store without creating it, and any failure gives null. The close in finally swallows
   * its own failure, including when rs was never set.
   */
  private static byte[] readRecord(int index){
    RecordStore rs=null;
    try{return (rs=RecordStore.openRecordStore("GameState",false)).getRecord(index);}catch(Exception exc){return null;}finally{try{rs.closeRecordStore();}catch(Exception exc){}}
  }

  /**
   * Overwrites the record when its id already exists (below getNextRecordID), otherwise appends
   * one; any exception gives false.
   */
  private static boolean writeRecord(int index,byte[] buffer){
    RecordStore rs=null;
    try{if((rs=RecordStore.openRecordStore("GameState",true)).getNextRecordID()>index)rs.setRecord(index,buffer,0,buffer.length);else rs.addRecord(buffer,0,buffer.length);}catch(Exception exc){return false;}finally{try{rs.closeRecordStore();}catch(Exception exc){}}
    return true;
  }

  /**
   * Big-endian: 1000 is written as 0, 0, 3, 232.
   */
  private static void packInt(int offset,int value,byte[] bytes){
    bytes[offset+3]=(byte)value;
    bytes[offset+2]=(byte)(value>>=8);
    bytes[offset+1]=(byte)(value>>=8);
    bytes[offset]=(byte)(value>>=8);
  }

  /**
   * Masking each byte with 255 keeps signed bytes from spreading their sign: a stored -24 reads as
   * 232, so 0,0,3,-24 gives 1000.
   */
  private static int unpackInt(int offset,byte[] bytes){
    int r;
    r=bytes[offset++]&255;
    r=(r<<8)|bytes[offset++]&255;
    r=(r<<8)|bytes[offset++]&255;
    r=(r<<8)|bytes[offset]&255;
    return r;
  }

  public static final void collectGarbage(){
    BubbleGame.controller.collectGarbage();
  }

  public static void initRuntime(){
    new Agent();
    new Ball();
    MenuHandler.buildMenus();
    MenuHandler.levelMenu=null;
    queuedFlagB=false;
  }

  /**
   * While transitioning, the request is only queued, replacing any earlier one. immediate starts
   * the count at 0, so it counts up nine frames before switching; otherwise it starts at 8 and
   * switches on the next frame. backTrack leaves the count at 9 after the switch, so it counts
   * down nine more frames.
   */
  private static void setState(byte nextState,boolean immediate,boolean backTrack){
    if(transitioning){
      queuedState=nextState;
      queuedFlagB=immediate;
      queuedFlagA=backTrack;
    }else if(nextState!=state&&nextState!=0){
      BubbleGame.nextState=nextState;
      transitionCount=immediate?(byte)0:(byte)8;
      instantTransition=!backTrack;
      transitioning=true;
    }
  }

  /**
   * Per-state setup right after a switch; frameCounter restarts and the controller flags are
   * cleared first.
   */
  private static final void updateState(){
    BubbleGame.frameCounter=0;
    BubbleGame.controller.clearFlags();
    try{
      if(state>=96)
        switch (BubbleGame.state){
          case 97:BubbleGame.animTimer=-1;
                  Agent.spawnAgents();
                  break;
          case 101:BubbleGame.lastState=97;
                   break;
          case 102:BubbleGame.controller.setScene(MenuHandler.mainMenu);
                   break;
          case 104:
            BubbleGame.animOffset=0;
            BubbleGame.drawLevelFrame(false);
            // When the cleared level is the last one before a new picture (level%3==2), the buffer
            // gets no fill, because drawStateScreen slides the fill in. Otherwise the fill and
            // outline go into the buffer now.
            if(BubbleGame.levelCleared&&level%3==2){
              // pendingArea becomes the captured width on the bar,
              // (areaTotal-remaining)*barWidth/areaTotal: 12200 left of 16200 on a 128-pixel bar
              // gives 4000*128/16200 = 31.
              pendingArea=computeArea(horizontalEdges,verticalEdges,null);
              BubbleGame.pendingArea=(int)((long)(BubbleGame.areaTotal-BubbleGame.pendingArea)*BubbleGame.barWidth/BubbleGame.areaTotal);
            }else{
              pendingArea=computeArea(horizontalEdges,verticalEdges,bufferGraphics);
              BubbleGame.pendingArea=(int)((long)(BubbleGame.areaTotal-BubbleGame.pendingArea)*BubbleGame.barWidth/BubbleGame.areaTotal);
              BubbleGame.bufferGraphics.setColor(0);
              drawSegments(horizontalEdges,verticalEdges,bufferGraphics);
            }
            break;
          case 105:
            if(BubbleGame.levelCleared)BubbleGame.pendingArea=0;
            // lastState -7 makes the soft keys continue through enterState's -7, which starts the
            // next level or resets after a lost life.
            BubbleGame.lastState=-7;
            BubbleGame.bufferGraphics.drawImage(sprites[34],BubbleGame.screenWidth,BubbleGame.screenHeight,Graphics.BOTTOM|Graphics.RIGHT);
            break;
          default:break;
        }else if(state>=32)switch (BubbleGame.state){
          default:break;
          case 33:BubbleGame.lastState=32;
                  break;
          case 34:BubbleGame.lastState=102;
                  break;
        }
    }catch(Throwable t3){return;}
  }

  /**
   * animOffset adds up frames across states 104..106, so the result animations continue where they
   * left off; updateState zeroes it on entering 104.
   */
  private static final void leaveState(){
    BubbleGame.lastState=BubbleGame.state;
    BubbleGame.menuItems=null;
    if(BubbleGame.titleImage!=null){
      BubbleGame.titleImage=null;
      BubbleGame.collectGarbage();
    }
    switch (BubbleGame.state){
      case 97:BubbleGame.selectedIndex=0;
              break;
      case 104:
      case 105:
      case 106:
        BubbleGame.animOffset+=BubbleGame.frameCounter;
        break;
      default:break;
    }
  }

  /**
   * Example: setState(-1,false,false) from 103 puts the count at 8. The next call makes it 9 and
   * leaves 103, then enterState runs initResources and turns -1 into 97. State 97 is then set up
   * and laid out, and instantTransition ends the transition on that frame.
   */
  private static void updateTransition(){
    if(BubbleGame.state==BubbleGame.nextState)BubbleGame.transitionCount--;
    else BubbleGame.transitionCount++;
    if(BubbleGame.transitionCount>8){
      BubbleGame.leaveState();
      if(BubbleGame.nextState<0)BubbleGame.enterState();
      BubbleGame.state=BubbleGame.nextState;
      // Exit state: setup is skipped, and updateMenu ends the MIDlet.
      if(BubbleGame.nextState==127)return;
      BubbleGame.updateState();
      BubbleGame.layoutScreen();
      BubbleGame.collectGarbage();
      if(BubbleGame.instantTransition)BubbleGame.transitionCount=0;
    }
    if(BubbleGame.transitionCount<=0){
      BubbleGame.nextState=0;
      BubbleGame.transitioning=false;
    }
  }

  // resolves the pseudo states (negative values) into real ones
  private static final void enterState(){
    switch (BubbleGame.nextState){
      case -7:
        // A cleared level moves on, while a lost life abandons any cut in progress. Both continue
        // to 106, where updateGameplay ends the game or resumes play.
        if(levelCleared)BubbleGame.startNewLevel();
        else BubbleGame.resetLevel(false);
        BubbleGame.nextState=106;
        break;
      case -4:BubbleGame.nextState=BubbleGame.checkNewBest()?(byte)34:(byte)102;
              return;
      case -1:BubbleGame.initResources();
              BubbleGame.nextState=97;
              return;
      default:break;
    }
  }

  public static boolean tickFrame(){
    // The shown score closes half the gap per frame and snaps once within 2: counting from 0 to 94
    // shows 47, 70, 82, 88, 91, 92, 94.
    if(displayScore!=score){
      if(((score<displayScore)?(displayScore-score)<3:(score-displayScore)<3))displayScore=score;
      else displayScore+=(score-displayScore)/2;
    }
    BubbleGame.frameCounter++;
    // During a transition no game logic runs, only the transition and the menu highlights.
    if(BubbleGame.transitioning)return BubbleGame.updateMenu();
    return BubbleGame.updateGameplay();
  }

  private static boolean updateGameplay(){
    try{
      byte next;
      // A queued request is replayed first, now that no transition is running.
      if(BubbleGame.queuedState!=0){
        next=BubbleGame.queuedState;
        BubbleGame.queuedState=0;
        BubbleGame.setState(next,BubbleGame.queuedFlagB,BubbleGame.queuedFlagA);
      }
      if(state>=96)
        switch (BubbleGame.state){
          case 97:BubbleGame.handleInput();
                  break;
          case 101:MenuHandler.backTarget=MenuHandler.gameLayer;
                   BubbleGame.controller.setScene(MenuHandler.pauseMenu);
                   BubbleGame.handleSoftKeys();
                   break;
          case 103:break;
          // 104 at once requests 105 with a nine-frame count-up, during which the result animation
          // plays.
          case 104:
            BubbleGame.setState((byte)105,true,false);
            break;
          case 105:BubbleGame.handleSoftKeys();
                   break;
          case 106:
            if(BubbleGame.noLivesLeft())BubbleGame.setState((byte)-4,true,false);
            else BubbleGame.setState((byte)97,true,false);
            break;
          default:BubbleGame.handleSoftKeys();
                  BubbleGame.updateBubbles();
                  break;
        }else if(state>=32)BubbleGame.handleSoftKeys();
      // Presses count for one frame only.
      for(int i=0;i<BubbleGame.keysPressed.length;i++)BubbleGame.keysPressed[i]=false;
      return true;
    }catch(RuntimeException exc){
      throw exc;
    }
  }

  private static boolean updateMenu(){
    BubbleGame.updateTransition();
    BubbleGame.controller.clearFlags();
    // Menu highlights keep animating during transitions.
    if(state>=32&&state<96)BubbleGame.advanceSelection();
    if(BubbleGame.state==127){
      BubbleGame.midlet.notifyDestroyed();
      return false;
    }
    return true;
  }

  /**
   * Either soft key returns to lastState with the full count up and down.
   */
  private static final void handleSoftKeys(){
    if(BubbleGame.keysPressed[4]||BubbleGame.keysPressed[5]){
      BubbleGame.setState(BubbleGame.lastState,true,true);
    }
  }

  /**
   * The entry at selectedIndex rises by 32 per call until it reaches 256, and the others fall by
   * 16 until 0.
   */
  private static final void advanceSelection(){
    if(BubbleGame.selectionValues!=null)for(int i=0;i<BubbleGame.selectionValues.length;i++)if(BubbleGame.selectedIndex==i)if(BubbleGame.selectionValues[i]<256)BubbleGame.selectionValues[i]+=32;else BubbleGame.selectionValues[i]=256;else if(BubbleGame.selectionValues[i]>0)BubbleGame.selectionValues[i]-=16;else BubbleGame.selectionValues[i]=0;
  }

  /**
   * In play, the gameplay layer is drawn straight to the canvas. The score goes to the canvas
   * while it is still counting, otherwise into the buffer. y centres the digits in the band above
   * topY: topY 14 and a height of 10 give 2.
   */
  public static final void paint(){
    if(BubbleGame.state==97){
      BubbleGame.drawGameplay(BubbleGame.canvasGraphics);
      int sh=sprites.length>0?sprites[0].getHeight():largeFontHeight;
      int y=BubbleGame.topY-sh>>1;
      if(displayScore!=score)BubbleGame.drawScore(BubbleGame.screenWidth-BubbleGame.gap-y,y,Graphics.TOP|Graphics.RIGHT,BubbleGame.canvasGraphics);
      else BubbleGame.drawScore(BubbleGame.screenWidth-BubbleGame.gap-y,y,Graphics.TOP|Graphics.RIGHT,BubbleGame.bufferGraphics);
      return;
    }
    BubbleGame.canvasGraphics.setColor(16711422);
    BubbleGame.canvasGraphics.fillRect(0,0,BubbleGame.screenWidth,BubbleGame.screenHeight);
    if(state>=96)
      switch (BubbleGame.state){
        default:return;
        case 104:
        case 105:
        case 106:
          BubbleGame.drawStateScreen();
          return;
      }else if(state>=32){
      BubbleGame.canvasGraphics.drawImage(BubbleGame.titleImage,BubbleGame.spriteX,BubbleGame.spriteY,Graphics.BOTTOM|Graphics.HCENTER);
      BubbleGame.drawScore(BubbleGame.altX,BubbleGame.altY,Graphics.TOP|Graphics.RIGHT,BubbleGame.canvasGraphics);
      BubbleGame.canvasGraphics.setColor(12632266);
      BubbleGame.canvasGraphics.drawRect(2,2,BubbleGame.screenWidth-5,BubbleGame.screenHeight-5);
      BubbleGame.canvasGraphics.setColor(0);
      BubbleGame.canvasGraphics.drawRect(3,3,BubbleGame.screenWidth-7,BubbleGame.screenHeight-7);
    }
  }

  private static void layoutScreen(){
    if(BubbleGame.state>=96){
      switch (BubbleGame.state){
        default:break;
        // The bar is centred, or with more than 35 sprites moved left to a third (soundOn) or two
        // thirds of the centred offset. Its top sits halfway between bottomY and the bottom band.
        case 97:BubbleGame.spriteX=BubbleGame.screenWidth-BubbleGame.barWidth>>1;
                if(BubbleGame.sprites.length>35)BubbleGame.spriteX=(BubbleGame.soundOn?BubbleGame.spriteX:BubbleGame.spriteX<<1)/3;
                BubbleGame.spriteY=BubbleGame.screenHeight-BubbleGame.barHeight;
                BubbleGame.spriteY-=BubbleGame.spriteY-BubbleGame.bottomY>>1;
                // The target marker sits at barWidth-remainShare*barWidth/1024, so a 128-pixel bar
                // and 750 give 128-93=35.
                BubbleGame.altX=BubbleGame.barWidth-(BubbleGame.remainShare*BubbleGame.barWidth>>10);
                BubbleGame.altY=sprites.length>26?sprites[27].getWidth():-1;
                BubbleGame.barX=BubbleGame.spriteX;
                BubbleGame.barY=BubbleGame.spriteY;
                BubbleGame.barFill=BubbleGame.altX;
                BubbleGame.barTick=BubbleGame.altY;
                drawLevelFrame(true);
                break;
        case 104:
          // spriteX becomes the result sprite index: 41 cleared, 42 no lives, 40 otherwise.
          // spriteY is half the screen width plus half the sprite width, which drawStateScreen
          // uses for the slide.
          BubbleGame.spriteX=BubbleGame.levelCleared?41:(lives==0?42:40);
          BubbleGame.spriteY=BubbleGame.screenWidth+BubbleGame.sprites[BubbleGame.spriteX].getWidth()>>1;
          BubbleGame.altX=BubbleGame.screenWidth>>1;
          BubbleGame.altY=BubbleGame.screenHeight>>1;
          break;
      }
      return;
    }else if(state>=32){
      // Menu screens show title sprite 41 in state 32 and 43 otherwise, with the score
      // right-aligned at the centre plus half its width.
      BubbleGame.titleImage=BubbleGame.sprites[state==32?41:43];
      BubbleGame.spriteX=BubbleGame.screenWidth>>1;
      BubbleGame.spriteY=(BubbleGame.screenHeight>>1)-(BubbleGame.gap<<1);
      BubbleGame.altY=BubbleGame.spriteY+BubbleGame.rowWidth;
      if(state==32){
        BubbleGame.altX=BubbleGame.screenWidth;
        return;
      }
      BubbleGame.altX=BubbleGame.spriteX+(scoreWidth()>>1);
      return;
    }else if(state>=32){
      BubbleGame.spriteX=BubbleGame.largeFontHeight*menuItems.length+BubbleGame.rowWidth;
      BubbleGame.spriteY=BubbleGame.topMargin;
      if(BubbleGame.spriteY>4)BubbleGame.spriteY-=4;
    }
  }

  private static void drawGameplay(Graphics g){
    String state="-";
    try{
      g.drawImage(BubbleGame.backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
      state="a";
      // Example: moveDir 3 and animFrame 5 give sprite 10+6+1=17.
      g.drawImage(BubbleGame.sprites[10+((moveDir)<<1)+(animFrame>>2)],BubbleGame.cursorX,BubbleGame.cursorY,Graphics.HCENTER|Graphics.VCENTER);
      state="A";
      int ball;
      if(BubbleGame.pendingMove){
        // The cut pulses: frameCounter&63 folded at 32 gives 0..32..0, and times 8 a blend
        // fraction of 0..256. Frame 40 gives 24, so 192.
        g.setColor(blendColor(0,10066329,((ball=((BubbleGame.frameCounter)&63))>32)?(64-ball)<<3:ball<<3));
        BubbleGame.drawSegments(BubbleGame.cutHorizontals,BubbleGame.cutVerticals,g);
      }
      state="B";
      for(int i=0;i<=Agent.activeCount;i++){
        Agent agent;
        // The agent at index 0 shows only with state above 0, the others above -2; each agent's
        // sprite cycle is offset by its index.
        if((agent=Agent.pool[i]).state>((i>0)?(byte)-2:0))g.drawImage(BubbleGame.sprites[22+(((BubbleGame.frameCounter>>2)+i)&3)],(agent.horizontal?agent.position:agent.currentNode.x),(agent.horizontal?agent.currentNode.x:agent.position),Graphics.HCENTER|Graphics.VCENTER);
      }
      state="C";
      for(ball=0;ball<Ball.activeCount;ball++){
        Ball b=Ball.pool[ball];
        g.drawImage(BubbleGame.sprites[18+(((BubbleGame.frameCounter>>2)+ball)&3)],b.x,b.y,Graphics.HCENTER|Graphics.VCENTER);
      }
      state="D";
      if(BubbleGame.state==97&&BubbleGame.animTimer>-1)BubbleGame.drawBubbles(g);
    }catch(RuntimeException e){
      new StringBuffer().append("drawGameplay").append(state);
      throw e;
    }
    state="E";
  }

  /**
   * Draws the percentage label and the rising markers that updateBubbles moves, in a colour
   * pulsing on the same fold of frameCounter as the cut.
   */
  private static void drawBubbles(Graphics g){
    BubbleGame.paintStep="-";
    try{
      g.setFont(smallFont);
      BubbleGame.paintStep="A"+String.valueOf(g);
      int t;
      if((t=BubbleGame.frameCounter&63)>32)t=64-t;
      BubbleGame.paintStep="a+1";
      BubbleGame.paintStep="a::"+Integer.toString(BubbleGame.blendColor(16711680,8388608,t));

      try{g.setColor(BubbleGame.blendColor(16711680,8388608,t));}catch(RuntimeException uncaught){
        new StringBuffer().append("Exception in g.setColor: g=").append(String.valueOf(g)).append(" col=").append(BubbleGame.blendColor(16711680,8388608,t));
        throw uncaught;
      }
      try{BubbleGame.paintStep="a"+String.valueOf(BubbleGame.percentChars);}catch(RuntimeException uncaught){
        new StringBuffer().append("Exception in g.drawChars chars=").append(String.valueOf(BubbleGame.percentChars));
        throw uncaught;
      }
      try{g.drawChars(BubbleGame.percentChars,0,BubbleGame.percentChars.length,BubbleGame.labelX,BubbleGame.labelY,Graphics.BOTTOM|Graphics.HCENTER);}catch(RuntimeException uncaught){
        new StringBuffer().append("Exception in g.drawChars chars=").append(String.valueOf(BubbleGame.percentChars));
        throw uncaught;
      }
      BubbleGame.paintStep="B";
      for(int i=Ball.activeCount;i<Ball.pool.length;i++){
        BubbleGame.paintStep="B"+Integer.toString(i)+"/"+Integer.toString(Ball.activeCount)+":"+Integer.toString(Ball.pool.length);
        if(Ball.pool[i].dirY)g.drawImage(BubbleGame.sprites[31],Ball.pool[i].x,Ball.pool[i].y,Graphics.HCENTER|Graphics.VCENTER);
      }
      BubbleGame.paintStep="C";
      for(int ball=1;ball<Agent.pool.length;ball++){
        BubbleGame.paintStep="F"+Integer.toString(ball)+"/"+Integer.toString(Agent.pool.length);
        // Rising agents are drawn at (accum, position).
        if(Agent.pool[ball].state<(byte)-1)g.drawImage(BubbleGame.sprites[31],Agent.pool[ball].accum,Agent.pool[ball].position,Graphics.HCENTER|Graphics.VCENTER);
      }
    }catch(RuntimeException exc){
      new StringBuffer().append("showBubbles: ").append(BubbleGame.paintStep);
      throw exc;
    }
  }

  /**
   * Rebuilds the static layer in bufferGraphics: picture or plain fill, then with clear the region
   * still in play painted over it, plus the outline and the bar. The score is added when settled,
   * then the life icons, and sprite 35 in play. The area becomes a bar width the same way as in
   * updateState.
   */
  private static void drawLevelFrame(boolean clear){
    if(BubbleGame.currentImage!=null){
      BubbleGame.bufferGraphics.setColor(-64);
      BubbleGame.bufferGraphics.fillRect(0,0,BubbleGame.screenWidth,BubbleGame.screenHeight);
      BubbleGame.bufferGraphics.drawImage(BubbleGame.currentImage,BubbleGame.screenWidth>>1,BubbleGame.screenHeight>>1,Graphics.HCENTER|Graphics.VCENTER);
    }else{
      BubbleGame.bufferGraphics.setColor(16711422);
      BubbleGame.bufferGraphics.fillRect(0,0,BubbleGame.screenWidth,BubbleGame.screenHeight);
    }
    BubbleGame.bufferGraphics.setColor(255);
    int area;
    area=BubbleGame.computeArea(horizontalEdges,verticalEdges,(!clear)?null:BubbleGame.bufferGraphics);
    if(clear){
      BubbleGame.bufferGraphics.setColor(0);
      BubbleGame.drawSegments(horizontalEdges,verticalEdges,BubbleGame.bufferGraphics);
    }
    area=(int)((long)(BubbleGame.areaTotal-area)*BubbleGame.barWidth/BubbleGame.areaTotal);
    if(clear)BubbleGame.drawScoreBar(BubbleGame.bufferGraphics,area);
    if(displayScore==score){
      int sh=sprites.length>0?sprites[0].getHeight():largeFontHeight;
      int y=BubbleGame.topY-sh>>1;
      BubbleGame.drawScore(BubbleGame.screenWidth-BubbleGame.gap-y,y,Graphics.TOP|Graphics.RIGHT,BubbleGame.bufferGraphics);
    }
    for(int i=0;i<BubbleGame.lives;i++){
      Image life;
      // Life icons are spaced by icon width plus gap from the left and centred in the band above
      // topY.
      BubbleGame.bufferGraphics.drawImage((life=BubbleGame.sprites[10]),BubbleGame.gap+(i*(life.getWidth()+BubbleGame.gap)),BubbleGame.topY>>1,Graphics.VCENTER|Graphics.LEFT);
    }
    if(sprites.length>35&&BubbleGame.state==97)
      BubbleGame.bufferGraphics.drawImage(BubbleGame.sprites[35],BubbleGame.screenWidth,BubbleGame.screenHeight,Graphics.BOTTOM|Graphics.RIGHT);
  }

  /**
   * areaWon is the captured width in pixels. With sprites, this draws the bar base, tick sprites
   * every barTick from barHeight/2 up to the target marker barFill, and the full bar clipped to
   * areaWon.
   */
  private static void drawScoreBar(Graphics g,int areaWon){
    int i;
    if(sprites.length>26){
      g.drawImage(BubbleGame.sprites[26],BubbleGame.barX,BubbleGame.barY,Graphics.TOP|Graphics.LEFT);
      g.setClip(BubbleGame.barX,BubbleGame.barY+1,BubbleGame.barFill,BubbleGame.barHeight-2);
      for(i=BubbleGame.barHeight>>1;i<=BubbleGame.barFill;i+=BubbleGame.barTick)
        g.drawImage(BubbleGame.sprites[27],(BubbleGame.barX+i),BubbleGame.barY,Graphics.TOP|Graphics.LEFT);
      g.setClip(BubbleGame.barX,BubbleGame.barY,areaWon,BubbleGame.barHeight);g.drawImage(BubbleGame.sprites[28],BubbleGame.barX,BubbleGame.barY,Graphics.TOP|Graphics.LEFT);g.setClip(0,0,screenWidth,screenHeight);
      if(BubbleGame.state!=97||BubbleGame.barFill<=areaWon)return;
      // In play, while the target is not yet reached, the share of the bar still to capture is
      // printed: barFill 35, areaWon 10 and width 128 give 2500/128 = 19, shown as 19%.
      int areaLeft=(100*(BubbleGame.barFill-areaWon))/BubbleGame.barWidth;
      BubbleGame.barPercentChars[0]=(char)('0'+(areaLeft/10));
      BubbleGame.barPercentChars[1]=(char)('0'+(areaLeft%10));
      g.setFont(BubbleGame.smallFont);
      g.drawChars(BubbleGame.barPercentChars,0,BubbleGame.barPercentChars.length,BubbleGame.barX+(BubbleGame.barWidth>>1),BubbleGame.barY+(BubbleGame.barHeight-smallFontHeight>>1),Graphics.TOP|Graphics.HCENTER);
    }else{
      g.setColor(10066329);
      g.fillRect(BubbleGame.barX,BubbleGame.barY,BubbleGame.barWidth,BubbleGame.barHeight);
      g.setColor(6710784);
      g.fillRect(BubbleGame.barX,BubbleGame.barY,BubbleGame.barFill,BubbleGame.barHeight);
      g.setColor(16711680);
      g.fillRect(BubbleGame.barX,BubbleGame.barY,areaWon,BubbleGame.barHeight);
      g.setColor(0);
      g.drawLine(areaWon,BubbleGame.barY,areaWon,BubbleGame.barY+BubbleGame.barHeight);
      g.drawRect(BubbleGame.barX,BubbleGame.barY,BubbleGame.barWidth,BubbleGame.barHeight);
    }
  }

  /**
   * tmp counts frames since the result started, carried across states by animOffset, and the pulse
   * stops at 39. Eight copies move outward, the diagonal ones by tmp and the straight ones by
   * 1.5*tmp, and the ring sprite changes every 13 frames. At tmp 20 the straight copies are 30
   * out, using sprite 32.
   */
  private static void drawHitPulse(){
    int tmp;
    if((tmp=BubbleGame.frameCounter+BubbleGame.animOffset)>=39)return;
    int reach=tmp*3>>1;
    Image ring=BubbleGame.sprites[31+tmp/13];
    int upX=BubbleGame.selectionValues[0],upY=BubbleGame.selectionValues[1];
    BubbleGame.canvasGraphics.drawImage(ring,(upX-tmp),(upY-tmp),Graphics.TOP|Graphics.LEFT);
    BubbleGame.canvasGraphics.drawImage(ring,upX,(upY-reach),Graphics.TOP|Graphics.LEFT);
    BubbleGame.canvasGraphics.drawImage(ring,(upX+tmp),(upY-tmp),Graphics.TOP|Graphics.LEFT);
    BubbleGame.canvasGraphics.drawImage(ring,(upX+reach),upY,Graphics.TOP|Graphics.LEFT);
    BubbleGame.canvasGraphics.drawImage(ring,(upX+tmp),(upY+tmp),Graphics.TOP|Graphics.LEFT);
    BubbleGame.canvasGraphics.drawImage(ring,upX,(upY+reach),Graphics.TOP|Graphics.LEFT);
    BubbleGame.canvasGraphics.drawImage(ring,(upX-tmp),(upY+tmp),Graphics.TOP|Graphics.LEFT);
    BubbleGame.canvasGraphics.drawImage(ring,(upX-reach),upY,Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Three trails start 4 frames apart, moving up-left, up and up-right by tmp. Each switches
   * sprite at 10 and 20 and vanishes at 30.
   */
  private static void drawHitBurst(){
    int tmp=BubbleGame.frameCounter+BubbleGame.animOffset,upX=BubbleGame.selectionValues[0],upY=BubbleGame.selectionValues[1];
    if(tmp<30){
      if(tmp<10)BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[31],(upX-tmp),(upY-tmp),Graphics.TOP|Graphics.LEFT);
      else if(tmp<20)BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[32],(upX-tmp),(upY-tmp),Graphics.TOP|Graphics.LEFT);
      else BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[33],(upX-tmp),(upY-tmp),Graphics.TOP|Graphics.LEFT);
    }
    tmp-=4;
    if(tmp>0&&tmp<30){
      if(tmp<10)BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[31],upX,(upY-tmp),Graphics.TOP|Graphics.LEFT);
      else if(tmp<20)BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[32],upX,(upY-tmp),Graphics.TOP|Graphics.LEFT);
      else BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[33],upX,(upY-tmp),Graphics.TOP|Graphics.LEFT);
    }
    tmp-=4;
    if(tmp>0&&tmp<30){
      if(tmp<10)BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[31],(upX+tmp),(upY-tmp),Graphics.TOP|Graphics.LEFT);
      else if(tmp<20)BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[32],(upX+tmp),(upY-tmp),Graphics.TOP|Graphics.LEFT);
      else BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[33],(upX+tmp),(upY-tmp),Graphics.TOP|Graphics.LEFT);
    }
  }

  private static final void drawStateScreen(){
    BubbleGame.canvasGraphics.drawImage(BubbleGame.backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
    if(BubbleGame.levelCleared)BubbleGame.drawHitPulse();else BubbleGame.drawHitBurst();
    int tmp=BubbleGame.frameCounter+BubbleGame.animOffset;
    // blink the lost life
    if(!BubbleGame.levelCleared&&tmp<64&&(tmp&8)==0){
      System.out.println("tmp="+tmp+" :: print");
      // The icon drawn is at index lives, the one just lost because showResult decremented lives.
      // It shows for 8 frames and hides for 8, over 64 frames.
      BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[10],BubbleGame.gap+(BubbleGame.lives*(sprites[10].getWidth()+BubbleGame.gap)),BubbleGame.topY>>1,Graphics.VCENTER|Graphics.LEFT);
    }
    // The bar slides down by y. In 104 it goes from 0 to the full offset over 16 frames, in 105 it
    // stays off screen, and in 106 it slides back unless the game is over.
    int y=BubbleGame.screenHeight-BubbleGame.barY;
    switch (BubbleGame.state){
      case 104:
        y=y*BubbleGame.frameCounter>>4;
        break;
      case 105:
        break;
      default:
        if(BubbleGame.lives!=0)y-=y*BubbleGame.frameCounter>>4;
        break;
    }
    BubbleGame.canvasGraphics.translate(0,y);
    BubbleGame.drawScoreBar(BubbleGame.canvasGraphics,BubbleGame.pendingArea);
    BubbleGame.canvasGraphics.translate(0,-y);
    int x;
    switch (BubbleGame.state){
      case 104:
        if(BubbleGame.levelCleared&&level%3==2){
          int shift=BubbleGame.frameCounter*BubbleGame.screenWidth>>4;
          BubbleGame.canvasGraphics.translate(shift,0);
          BubbleGame.computeArea(BubbleGame.horizontalEdges,BubbleGame.verticalEdges,BubbleGame.canvasGraphics);
          BubbleGame.canvasGraphics.setColor(0);
          BubbleGame.drawSegments(BubbleGame.horizontalEdges,BubbleGame.verticalEdges,BubbleGame.canvasGraphics);
          BubbleGame.canvasGraphics.translate(-shift,0);
        }
        // Result sprite x: in 104 it slides toward the centre over 16 frames. On a 240-wide screen
        // with a 100-wide sprite it starts at 50 and gains 70/16 per frame, reaching 120 at frame
        // 16. In 105 it holds at the centre; in other states it moves off to the right four times
        // as fast.
        x=spriteY-altX+(BubbleGame.frameCounter*(screenWidth-spriteY)>>4);
        break;
      case 105:
        x=altX;
        break;
      default:
        x=altX+(BubbleGame.frameCounter*(screenWidth-spriteY)>>2);
        break;
    }
    BubbleGame.canvasGraphics.drawImage(BubbleGame.sprites[BubbleGame.spriteX],x,BubbleGame.altY,Graphics.HCENTER|Graphics.VCENTER);

    int sh=sprites.length>0?sprites[0].getHeight():largeFontHeight;
    y=BubbleGame.topY-sh>>1;
    if(displayScore!=score)BubbleGame.drawScore(BubbleGame.screenWidth-BubbleGame.gap-y,y,Graphics.TOP|Graphics.RIGHT,BubbleGame.canvasGraphics);
    else BubbleGame.drawScore(BubbleGame.screenWidth-BubbleGame.gap-y,y,Graphics.TOP|Graphics.RIGHT,BubbleGame.bufferGraphics);
  }

  /**
   * Sum of the digit sprite widths, used to centre the score on menu screens.
   */
  private static final int scoreWidth(){
    int w=0;
    int tmp=displayScore;
    do{w+=BubbleGame.sprites[tmp%10].getWidth();}while((tmp/=10)>0);
    return w;
  }

  /**
   * Callers anchor at TOP|RIGHT; digits go right to left, 11 px apart, and 0 still draws one digit.
   */
  private static final void drawScore(int upX,int upY,int anchor,Graphics g){
    int tmp=displayScore;
    do{g.drawImage(BubbleGame.sprites[tmp%10],upX,upY,anchor);upX-=11;}while((tmp/=10)>0);
  }

  /**
   * Each channel becomes start+(end-start)*frac/255 for frac 2..254; outside that range the
   * endpoint itself is returned. At frac 128 each channel lands near its midpoint.
   */
  private static int blendColor(int start,int end,int frac){
    if(frac>254)return end;
    else if(frac<2)return start;
    int r=start>>16;
    int g=start>>8&255;
    int b=start&255;
    return(r+((((end>>16)-r)*frac)/255))<<16|(g+((((end>>8&255)-g)*frac)/255))<<8|(b+((((end&255)-b)*frac)/255));
  }

  /**
   * Needs the sprites loaded, since it reads their sizes. stepSize is min(width,height)/64, so
   * 240x320 gives 3.
   */
  public static void setupLayout(){
    BubbleGame.gap=2;
    BubbleGame.largeFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,screenHeight>240?Font.SIZE_LARGE:Font.SIZE_MEDIUM);
    largeFontHeight=(byte)BubbleGame.largeFont.getHeight();
    BubbleGame.smallFont=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    smallFontHeight=BubbleGame.smallFont.getHeight();
    BubbleGame.stepSize=(BubbleGame.screenHeight<BubbleGame.screenWidth?BubbleGame.screenHeight:BubbleGame.screenWidth)>>6;
    BubbleGame.topY=Math.max(11,sprites[10].getHeight())+1;

    if(sprites.length>28){
      BubbleGame.barHeight=(byte)BubbleGame.sprites[28].getHeight();
      BubbleGame.barWidth=BubbleGame.sprites[28].getWidth();
    }else{
      BubbleGame.barHeight=(byte)(BubbleGame.screenHeight>>5);
      BubbleGame.barWidth=(byte)BubbleGame.screenWidth<140?64:128;
    }

    if(sprites.length>23)
      BubbleGame.rowWidth=BubbleGame.sprites[23].getWidth();
    else
      BubbleGame.rowWidth=largeFontHeight+(3*BubbleGame.gap);

    // Field height is the space between the top band and the larger of the bar and sprite 35,
    // rounded to whole steps less one. At 320 high with topY 13, bar 16 and sprite 35 height 20:
    // 320-21-13=286, and 286/3-1=94 steps, or 282 px. topY then becomes 14 and bottomY 296.
    int tmp=BubbleGame.screenHeight-Math.max(BubbleGame.barHeight,sprites[35].getHeight()+1)-BubbleGame.topY;
    tmp=tmp/BubbleGame.stepSize-1;
    tmp=tmp*BubbleGame.stepSize;
    BubbleGame.topY+=BubbleGame.stepSize>>1;
    BubbleGame.bottomY=BubbleGame.topY+tmp;
    // Width is a whole number of steps, at most the screen less two steps and the screen less the
    // life icon, then centred. A 240-wide screen with a 12-wide icon gives min(78,76)=76 steps, or
    // 228 px, with leftX 6 and rightX 234.
    tmp=Math.min(BubbleGame.screenWidth/BubbleGame.stepSize-2,(BubbleGame.screenWidth-BubbleGame.sprites[10].getWidth())/BubbleGame.stepSize);
    tmp=tmp*BubbleGame.stepSize;
    BubbleGame.leftX=BubbleGame.screenWidth-tmp>>1;
    BubbleGame.rightX=BubbleGame.leftX+tmp;
    // On touch screens the frame shrinks by two steps on each side.
    if(BubbleGame.canvas.hasPointerEvents())
    {
      BubbleGame.leftX+=tmp=BubbleGame.stepSize<<1;
      BubbleGame.bottomY-=tmp;
      BubbleGame.rightX-=tmp;
      BubbleGame.topY+=tmp;
    }
    // Without the touch inset, the example gives 228*282 = 64296.
    BubbleGame.areaTotal=(BubbleGame.rightX-BubbleGame.leftX)*(BubbleGame.bottomY-BubbleGame.topY);
    BubbleGame.topMargin=BubbleGame.gap;
    BubbleGame.spacing<<=1;
  }
}
