/*
 * Builds menu, level-list, text and pause screens as Rule trees and serves as the Resource
 * callback for every part, telling parts apart by which shared instance owns the box or by the
 * identity of nc.content. The game instance hands painting, ticking and sizing to BubbleGame; the
 * spinner, frame and highlight layers draw two sprites circling the border, a rectangular frame
 * and a growing or shrinking selection bar. onKey turns item activations into scene changes
 * through BubbleGame.controller and records backTarget so a later key can return to the screen
 * that was left. Static blocks and initialisers run in textual order, so each Rule a block uses
 * must already exist.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class MenuHandler implements Resource {
	public static final MenuHandler gameInstance=new MenuHandler();
	public static final Rule gameLayer=Rule.owned(gameInstance);
		
	static {
		gameLayer.attributes.set(0x20001, 1);
		gameLayer.attributes.set(0x20003, 1);
	}
	
	public static final MenuHandler itemInstance=new MenuHandler();
	public static final MenuHandler textInstance=new MenuHandler();
		
	public static Command[] commands={null,null,null,null,null,null};
	public static Rule mainMenu=null;
	
	public static Rule levelMenu=null;
	public static Rule helpWrapper=null;
	public static Rule helpLayer=null;
	public static Rule aboutWrapper=null;
	public static Rule aboutLayer=null;
	
	public static Rule pauseMenu=null;
	
	// style constants
	public static final int[] normalStyle={0x20000,1,0x20003,1,0x20002,1};
	public static final int[] focusStyle={0x20000,1,0x20003,1,0x20002,1,0x20001,1};

	public static final int[] itemStyleA={0,1,1,1};
	public static final int[] itemStyleB={0,3,1,1};
	public static final int[] itemStyleD={2,1,3,1};
	public static final int[] panelStyle={2,3,3,1};
	public static final int[] borderStyle={2,3,3,3};
	
	/**
	 * Declared before frameLayer and the other layers because their initialisers pass it to
	 * Rule.owned, and static fields initialise in textual order.
	 */
	public static final MenuHandler panelInstance=new MenuHandler();
	public static final MenuHandler cursorInstance=new MenuHandler();
	public static final MenuHandler frameInstance=new MenuHandler();
	/**
	 * frameLayer is one shared leaf placed in every group and marker sequence. paint recognises
	 * it by identity through nc.content, not by position.
	 */
	private static Rule frameLayer=Rule.owned(panelInstance); // border for dialog box
	private static Rule spinnerLayer=Rule.owned(panelInstance);
	/**
	 * One shared Rule for every cursor sequence; its animation state lives in each box's nc.style,
	 * with 0x50000 holding mode bits (bit 0 animate, bit 1 shrink) and 0x50001 the progress t from
	 * 0 to 64.
	 */
	private static Rule highlightLayer;
	private static Rule shadowLayer;
	
	static {
		frameLayer.attributes.set(0x10001,0xfefefe).setAll(borderStyle);
		spinnerLayer.attributes.setAll(borderStyle).set(0x20001,1);
		highlightLayer=Rule.owned(panelInstance);
		highlightLayer.attributes.set(0x10001,0xfefefe).setAll(borderStyle).set(0x20001,1);
		
		shadowLayer=Rule.empty();
		shadowLayer.attributes.set(0x10001,0x302030).setAll(borderStyle);
	}
	
	/**
	 * phaseA and phaseB are positions around the border with eight fractional bits; 256 whole
	 * units make one lap.
	 */
	public static int phaseA,phaseB,spinSpeed,spinBoost,frameCount;

	// also used in layering and in input
	public static Rule backTarget=null;
		
	public static Rule helpItemLayer,aboutItemLayer,exitLayer;
	public static Rule level0Layer,level2Layer,level3Layer,level4Layer;
	public static Rule level1Layer;
	public static Rule continueLayer,quitLayer;
	public static Rule playLayer;

	/**
	 * Every group shares the same spinnerLayer and frameLayer objects, so paint and tick recognise
	 * them by identity and all menus share one set of static spinner phases.
	 */
	private static Rule wrapGroup(Rule[] boxes) {
		Rule wrapper=Rule.group(boxes,panelInstance);
		wrapper.attributes.setAll(itemStyleB).setAll(panelStyle).setAll(focusStyle);
		
		Rule rc=Rule.sequence(new Rule[]{spinnerLayer,wrapper,frameLayer},null);
		rc.attributes.setAll(focusStyle);
		
		return rc;
	}
	/**
	 * highlightLayer must stay at index 1 of this sequence, since focusGained and focusLost reach
	 * it as nc.children[1].
	 */
	private static Rule wrapCursor(Rule child) {
		child.attributes.setAll(itemStyleD);
		
		Rule rc=Rule.sequence(new Rule[]{child,highlightLayer},cursorInstance);
		rc.attributes.setAll(focusStyle);
		
		return rc;
	}
	/**
	 * Wraps one text box in a frameInstance group, which focusGained insets by 10 pixels, followed
	 * by the shared frame.
	 */
	private static Rule wrapMarker(Rule child) {
		Rule center=Rule.group(new Rule[]{child},frameInstance);
		center.attributes.setAll(focusStyle).set(0x20008,1).setAll(borderStyle);
		
		Rule rc=Rule.sequence(new Rule[]{center,frameLayer},null);
		rc.attributes.setAll(focusStyle);
		
		return rc;
	}
	
	public static void buildMenus() {
		// count starts at 1 for level 0 and adds one per entry of saveData[1..4] above 0; i fills
		// in the same order, so saveData[1]=2 and saveData[3]=1 give three slots holding levels 0,
		// 1 and 3.
		int count=1;
		if (BubbleGame.saveData[1]>0) count++;
		if (BubbleGame.saveData[2]>0) count++;
		if (BubbleGame.saveData[3]>0) count++;
		if (BubbleGame.saveData[4]>0) count++;
		
		Rule[] levelSelect=new Rule[count];
		int i=1;
		
		levelSelect[0]=wrapCursor(level0Layer);
		if (BubbleGame.saveData[1]>0)
			levelSelect[i++]=wrapCursor(level1Layer);
		if (BubbleGame.saveData[2]>0)
			levelSelect[i++]=wrapCursor(level2Layer);
		if (BubbleGame.saveData[3]>0)
			levelSelect[i++]=wrapCursor(level3Layer);
		if (BubbleGame.saveData[4]>0)
			levelSelect[i]=wrapCursor(level4Layer);
		
		levelMenu=wrapGroup(levelSelect);
	}

	static {
		playLayer=Rule.withIndex(0, itemInstance);
		playLayer.attributes.setAll(itemStyleA).setAll(normalStyle);
		helpItemLayer=Rule.withIndex(2, itemInstance);
		helpItemLayer.attributes.setAll(itemStyleA).setAll(normalStyle);
		aboutItemLayer=Rule.withIndex(3, itemInstance);
		aboutItemLayer.attributes.setAll(itemStyleA).setAll(normalStyle);
		exitLayer=Rule.withIndex(4, itemInstance);
		exitLayer.attributes.setAll(itemStyleA).setAll(normalStyle);
	
		mainMenu=wrapGroup(new Rule[]{wrapCursor(playLayer),wrapCursor(helpItemLayer),wrapCursor(aboutItemLayer),wrapCursor(exitLayer)});
	}

	static {
		level0Layer=Rule.withIndex(5, itemInstance);
		level0Layer.attributes.setAll(itemStyleA).setAll(normalStyle);
		level1Layer=Rule.withIndex(6, itemInstance);
		level1Layer.attributes.setAll(itemStyleA).setAll(normalStyle);
		level2Layer=Rule.withIndex(7, itemInstance);
		level2Layer.attributes.setAll(itemStyleA).setAll(normalStyle);
		level3Layer=Rule.withIndex(8, itemInstance);
		level3Layer.attributes.setAll(itemStyleA).setAll(normalStyle);
		level4Layer=Rule.withIndex(9, itemInstance);
		level4Layer.attributes.setAll(itemStyleA).setAll(normalStyle);
		
		// Runs only after the level layers exist, since wrapCursor writes to each child's
		// attributes.
		buildMenus();
	}

	static {
		helpLayer=Rule.withIndex(10,textInstance);
		helpLayer.attributes.set(0,1).setAll(normalStyle);
		helpWrapper=wrapMarker(helpLayer);
		aboutLayer=Rule.withIndex(11,textInstance);
		aboutLayer.attributes.set(0,1).setAll(normalStyle);
		aboutWrapper=wrapMarker(aboutLayer);

		continueLayer=Rule.withIndex(12,itemInstance);
		continueLayer.attributes.setAll(itemStyleA).setAll(normalStyle);
		quitLayer=Rule.withIndex(13,itemInstance);
		quitLayer.attributes.setAll(itemStyleA).setAll(normalStyle);
		pauseMenu=wrapGroup(new Rule[]{wrapCursor(continueLayer),wrapCursor(quitLayer)});
	}

	static {
		spinBoost=0;
		frameCount=0;

		Random r=new Random();
		
		phaseB=r.nextInt()&0x7F;
		// phaseA starts 8 to 39 units ahead of phaseB before both shift to fixed point; spinSpeed
		// of 128 to 159 moves phaseA by 1.0 to about 1.24 units per tick.
		phaseA=phaseB+8+(r.nextInt()&0x1F);
		phaseB<<=8;
		phaseA<<=8;
		spinSpeed=128+(r.nextInt()&0x1F);
		
		backTarget=null;
	}

	private MenuHandler(){}

	public final void hide() {
		if (this==gameInstance) {
			backTarget=null;
		}
	}
	
	public final void paint(RenderBox nc,Graphics g,int dx,int dy) {
		if (this==gameInstance) {
			// canvasGraphics is set only for the BubbleGame.paint call and the translation is
			// undone after, so later boxes draw at their own offsets.
			g.translate(dx,dy);
			BubbleGame.canvasGraphics=g;
			BubbleGame.paint();
			BubbleGame.canvasGraphics=null;
			g.translate(-dx,-dy);
		} else if (nc.content==frameLayer) { // border to make buble around menu items
			Sprite d=nc.saveState();
			d.x+=dx;
			d.y+=dy;
			g.setColor(0xC0C0CA);
			// Two rectangles 7 and 8 pixels in from the box edge, light over black; sprites[37] in
			// the bottom-right corner appears only while backTarget is set.
			g.drawRect(d.x+8-1,d.y+8-1,d.width-15,d.height-15);
			g.setColor(0x000000);
			g.drawRect(d.x+8,d.y+8,d.width-17,d.height-17);
			
			if (backTarget!=null)
				g.drawImage(BubbleGame.sprites[37],d.x+d.width,d.y+d.height,Graphics.BOTTOM| Graphics.RIGHT);
		} else if (nc.content==spinnerLayer) {
			// position along the edges is scaled by size, rather than distance
			Sprite d=nc.saveState();
			d.x+=8+dx;
			d.width-=16;
			d.y+=8+dy;
			d.height-=16;

			// sW is the top edge's share of each 128-unit half lap: width 100 and height 60 give
			// sW 80, so phase 40 lands mid top edge at x+50 and phase 104 mid right edge at y+30.
			int sW=128*d.width/(d.width+d.height);
			
			int pA,pB;
			
			// top edge 
			if ((pA=(phaseA>>8)&255)<sW) {
				// (frameCount>>2)&1 alternates between two sprites every four ticks; the second
				// spinner uses &3 to cycle four.
				g.drawImage(BubbleGame.sprites[16+((frameCount>>2)&1)], d.x+(pA*d.width/sW), d.y,
						Graphics.VCENTER | Graphics.HCENTER);
			} else if (pA<128) { // right edge
				g.drawImage(BubbleGame.sprites[12+((frameCount>>2)&1)], d.x+(d.width), d.y+(d.height*(pA-sW))/(128-sW),
						Graphics.VCENTER | Graphics.HCENTER);
			} else if (pA<128+sW) { // bottom edge
				g.drawImage(BubbleGame.sprites[14+((frameCount>>2)&1)], d.x+(d.width-(d.width*(pA-128))/sW), d.y+d.height,
						Graphics.VCENTER | Graphics.HCENTER);
			} else { // left edge
				g.drawImage(BubbleGame.sprites[10+((frameCount>>2)&1)], d.x, d.y+d.height-(d.height*(pA-(128+sW)))/(128-sW),
						Graphics.VCENTER | Graphics.HCENTER);
			}
			
			if ((pB=(phaseB>>8)&255)<sW) { // top edge 
				g.drawImage(BubbleGame.sprites[22+((frameCount>>2)&3)], d.x+(pB*d.width/sW), d.y,
						Graphics.VCENTER | Graphics.HCENTER);
			} else if (pB<128) { // right edge
				g.drawImage(BubbleGame.sprites[22+((frameCount>>2)&3)], d.x+(d.width), d.y+(d.height*(pB-sW))/(128-sW),
						Graphics.VCENTER | Graphics.HCENTER);
			} else if (pB<128+sW) { // bottom edge
				g.drawImage(BubbleGame.sprites[22+((frameCount>>2)&3)], d.x+(d.width-(d.width*(pB-128))/sW), d.y+d.height,
						Graphics.VCENTER | Graphics.HCENTER);
			} else { // left edge
				g.drawImage(BubbleGame.sprites[22+((frameCount>>2)&3)], d.x, d.y+d.height-(d.height*(pB-(128+sW)))/(128-sW),
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		
		if (this==textInstance) {
			// if renderbox is out of bounds, draw scroll marks
			g.setClip(0,0,BubbleGame.screenWidth,BubbleGame.screenHeight);
			Sprite d=nc.saveState();
			if (d.y<0) {
				g.drawImage(BubbleGame.sprites[38],dx,dy,Graphics.TOP|Graphics.RIGHT);
			}
			if (nc.parent!=null) {
				Sprite e=nc.parent.saveState();
				// Content overhangs the parent when its bottom edge lies below the parent's
				// height.
				if (d.y+d.height-e.height>0) {
					g.drawImage(BubbleGame.sprites[39],dx,dy+e.height,Graphics.BOTTOM|Graphics.RIGHT);
				}
			}
		}
	}
	
	public final void tick(RenderBox nc) {
		if (this==gameInstance) {
			BubbleGame.tickFrame();
			return;
		}

		if (nc.content==spinnerLayer) {
			// update face counters
			phaseB=(phaseB+192)&(0x1FFFF);
			// phaseB moves 192/256 of a unit per tick and phaseA spinSpeed/256; the mask keeps 17
			// bits, two laps.
			phaseA=(phaseA+spinSpeed)&(0x1FFFF);
			
			// Once phaseB completes a lap both drop one lap, keeping the values small and their
			// gap unchanged.
			if (phaseB>=0x10000) {
				phaseA-=0x10000;
				phaseB-=0x10000;
			}
			
			// For spinSpeed 128 to 255 this takes 4 per tick; below 128 spinSpeed>>7 is 0 and only
			// the boost changes it. A boost of 64 decays by 8 a tick, adding 64+56+...+8 = 288 in
			// all unless reset.
			spinSpeed-=4*(spinSpeed>>7)-spinBoost;
			if (spinBoost>0) spinBoost-=8;
			
			// When phaseA is fewer than 16 units (4096) ahead of phaseB, the boost is reset to 64
			// so it pulls away again.
			if (phaseB>phaseA) {
				System.out.print("EEK !!!");
			} else if ((phaseA-phaseB)<4096) {
				spinBoost=64;
			}
			frameCount++;
		} else if (nc.content==highlightLayer) {
			int i=0;
			// Only boxes with bit 0 set animate; bit 1 picks shrinking, set as mode 3 by focusLost
			// and left clear by focusGained's mode 1.
			if (((i=nc.style.get(0x50000))&1)!=0) {
				int t=nc.style.get(0x50001);

				Sprite d=nc.saveState();
				Sprite c=nc.parent.saveState();
				
				if ((i&2)==0) {
					// Growing fills the parent's height once t exceeds 3 and otherwise centres the
					// box; since focusGained starts t at 64, the first tick fills it and ends the
					// animation with mode 2.
					if (2*(t)>6) {
						d.y=0;
						d.height=c.height;
					} else {
						d.x=(c.width-d.width)>>1;
						d.y=(c.height-d.height)>>1;
					}
				} else {
					// Shrinking scales height by t/64 about the centre: parent height 40 at t 32
					// gives a 20-pixel bar at y 10.
					d.height=(c.height*t)>>6;
					d.y=(c.height-d.height)>>1;
				}
				d.update();
	
				// At t 0 each of the three channels comes out at dark, giving 0xfefefe, the colour
				// highlightLayer is created with.
				int dark=0xfe;
			
				// dampening curve;
				int co=(dark+((t*-84)>>6 & 255))<<0; // blue
				co|=(dark+((t*-94)>>6 & 255))<<8; // green
				co|=(dark+((t*-94)>>6 & 255))<<16; // red
	
				nc.style.set(0x10001,co);
				if ((i&2)==0) {
					if (t==64) {
						nc.style.set(0x50000,2);
					} else {
						// t&0xfffffe clears bit 0 before adding 2, so growth steps stay even.
						nc.style.set(0x50001,(t&0xfffffe)+2);
					}
				} else {
					// Shrinking takes 4 per tick above 32 and 1 at or below, so from 64 it takes 8
					// ticks to reach 32 and 32 more to reach 0, after which the next tick turns
					// animation off.
					if (t==0) {
						nc.style.set(0x50000,0);
					} else if (t>32) {
						nc.style.set(0x50001,t-4);
					} else {
						nc.style.set(0x50001,t-1);
					}
				}
			}
		}
	}

	public final void focusGained(RenderBox nc) {
		if (this==gameInstance) // game
		{
			// The game adopts the box size as the screen size before setupLayout runs.
			Sprite d=nc.saveState();
			BubbleGame.screenWidth=d.width;
			BubbleGame.screenHeight=d.height;
			BubbleGame.setupLayout();
		} else if (this==cursorInstance) { // cursor layers need to know when 
			// focus changes, become active (selected)
			nc.children[1].style.set(0x50000,1);
			nc.children[1].style.set(0x50001,64);
		} else if (this==panelInstance||this==frameInstance) {
			// shrink frame by a margin
			Sprite d=nc.saveState();
			// The 10-pixel inset goes in through update before layoutChildren, so children are
			// placed inside the reduced box.
			d.x+=10;
			d.y+=10;
			d.width-=20;
			d.height-=20;
			d.update();
			// layout as normal
			nc.layoutChildren();
		}
	}

	public final void focusLost(RenderBox nc) {
		if (this==cursorInstance) { // when focus leaves, shrink the highlight away
			// Mode 3 starts the shrink from whatever t the box holds, 64 after a completed grow.
			nc.children[1].style.set(0x50000,3);
		}
	}

	/**
	 * Returns 1 when the key was handled, else 0. The backTarget check comes first, so a return
	 * jump outranks the focused item's action.
	 */
	public final int onKey(RenderBox nc,int key) {
		// Only item, text and panel boxes take keys; every other instance returns 0.
		if ((this==itemInstance)||(this==textInstance)||(this==panelInstance)) {
			if (BubbleGame.controller.matchesKey(key,256)) {
				// A return jump needs the key to match mask 258 as well as 256, and backTarget is
				// cleared afterwards so it is used once.
				if (backTarget!=null&&BubbleGame.controller.matchesKey(key,258)) {
					BubbleGame.controller.setScene(backTarget);
					if (backTarget==gameLayer) BubbleGame.resumeGame();
					backTarget=null;
					return 1;
				} else if (nc.content==playLayer) {
					// The level list is rebuilt when levelMenu is null, before it is shown.
					if (levelMenu==null) buildMenus();
					// Recording mainMenu makes the frame show the return sprite and lets a later
					// key go back.
					backTarget=mainMenu;
					BubbleGame.controller.setScene(levelMenu);
					
					return 1;
				} else if (nc.content==exitLayer) {
					BubbleGame.midlet.notifyDestroyed();
					return 1;
				} else if (nc.content==level0Layer) {
					// Each level entry sets savedLevel to three times its index (0, 3, 6, 9, 12)
					// and savedLives from saveData at that index before startGame runs; entries
					// exist only where buildMenus found saveData above 0.
					BubbleGame.savedLevel=0;
					BubbleGame.savedLives=BubbleGame.saveData[0];
					
					BubbleGame.controller.setScene(gameLayer);
					BubbleGame.startGame();
	
					return 1;
				} else if (nc.content==level2Layer) {
					BubbleGame.savedLevel=6;
					BubbleGame.savedLives=BubbleGame.saveData[2];
					
					BubbleGame.controller.setScene(gameLayer);
					BubbleGame.startGame();
	
					return 1;
				} else if (nc.content==level3Layer) {
					BubbleGame.savedLevel=9;
					BubbleGame.savedLives=BubbleGame.saveData[3];
					
					BubbleGame.controller.setScene(gameLayer);
					BubbleGame.startGame();
					return 1;
				} else if (nc.content==level4Layer) {
					BubbleGame.savedLevel=12;
					BubbleGame.savedLives=BubbleGame.saveData[4];
					
					BubbleGame.controller.setScene(gameLayer);
					BubbleGame.startGame();
					return 1;
				} else if (nc.content==level1Layer) {
					BubbleGame.savedLevel=3;
					BubbleGame.savedLives=BubbleGame.saveData[1];
					BubbleGame.controller.setScene(gameLayer);
					BubbleGame.startGame();
					
					return 1;
				} else if (nc.content==helpItemLayer){
					backTarget=mainMenu;
					BubbleGame.controller.setScene(helpWrapper);
					return 1;
				} else if (nc.content==aboutItemLayer){
					backTarget=mainMenu;
					BubbleGame.controller.setScene(aboutWrapper);
					return 1;
				} else if (nc.content==helpLayer){
					BubbleGame.controller.setScene(mainMenu);
					return 1;
				} else if (nc.content==aboutLayer){
					BubbleGame.controller.setScene(mainMenu);
					return 1;
				} else if (nc.content==continueLayer){
					// Continue and quit both clear backTarget so no return sprite remains;
					// continue resumes the game, quit stops it.
					backTarget=null;
					BubbleGame.controller.setScene(gameLayer);
					BubbleGame.resumeGame();
					return 1;
				} else if (nc.content==quitLayer){
					backTarget=null;
					BubbleGame.controller.setScene(mainMenu);
					BubbleGame.stopGame();
					return 1;
				}
			} 

			// Scrolling keys still return 0. Scrolling up moves the content down 20 pixels at a
			// time until its top reaches 0: y -50 becomes -30, -10, then 0.
			if (this==textInstance&&BubbleGame.controller.matchesKey(key,1)) { // scroll back into view from above
				Sprite d=nc.saveState();
				if (d.y<0) {
					d.y=Math.min(0,d.y+20);
					d.update();
				}
			}
			if (this==textInstance&&BubbleGame.controller.matchesKey(key,2)) { // scroll back into view from below
				Sprite d=nc.saveState();
				Sprite e=nc.parent.saveState();
				int g;
				// g is how far the content's bottom overhangs the parent; moving by min(g,20)
				// stops flush, so an overhang of 35 takes steps of 20 then 15.
				if ((g=d.y+d.height-e.height)>0) {
					d.y-=Math.min(g,20);
					d.update();
				}
			}
			
			return 0;
		} else {
			return 0;
		}
	}
}
