/**
 * Moves walkers along BubbleGame's horizontal and vertical segment lists. Slot 0 is a leader that
 * initLeader sets on the current segment and tryAdvance holds through two delays before walking
 * the cut lists; slots 1 to activeCount are placed at random by spawnAgents. tryDispatch walks
 * them and reports, through showResult, the first that comes within turnTolerance of the cursor on
 * the current segment. stepAgents retires or parks each walker whose position no longer finds a
 * segment and adds points for each.
 */
public final class Agent
{
	public static int turnTolerance=4;
	public byte state=-1;
	public boolean horizontal=true;
	public boolean forward=true;
	public Segment currentNode=null;
	public int position=0;
	public int speed=1;
	public int accum=0;
	public int step=0x40;
	
	/**
	 * Slot 0 is the leader and slots 1..activeCount are walkers, so the array needs activeCount+1
	 * entries; spawnAgents grows it to activeCount+3 and keeps the existing objects.
	 */
	public static Agent[] pool=new Agent[1];
	static {
		for (int i=0;i<pool.length;i++)
			pool[i]=new Agent();
	}
	public static int activeCount=4;
	public static int speedScale=32;
	
	public static final void spawnAgents() {
		if (activeCount>pool.length-1) {
			Agent[] temp=pool;
			pool=new Agent[activeCount+3];
			for (int i=0;i<pool.length;i++) {
				pool[i]=i<temp.length&&temp[i]!=null?temp[i]:new Agent();
			}
		}
		
		boolean h=BubbleGame.horizontal;
		Segment list=h?BubbleGame.horizontalEdges:BubbleGame.verticalEdges;
		int n=h?BubbleGame.cursorX:BubbleGame.cursorY;
		// Picks the current segment's end nearer the cursor: low 10, high 50 and cursor 20 give
		// 10.
		int pivot=(n-BubbleGame.currentSegment.low<BubbleGame.currentSegment.high-n?BubbleGame.currentSegment.low:BubbleGame.currentSegment.high);
		// make pivot
		Segment a=(h?
			BubbleGame.findSegmentEndingAt(BubbleGame.cursorX, pivot, BubbleGame.verticalEdges):
				BubbleGame.findSegmentEndingAt(BubbleGame.cursorY, pivot, BubbleGame.horizontalEdges));
		
		for (int i=1;i<=activeCount;i++)
		{
			// prevent loop starvation, only operates across two lists
			int j=0;
			
			// Only slots at state -1 or below are placed, which includes those stepAgents left at
			// -2.
			if (pool[i].state<=-1)
			{
				do 
				{
					// h and list carry over between slots, so each placement resumes the scan;
					// orientation flips at a list end only when a was found, and once j passes 40
					// any non-null segment is taken.
					if (list==null)
					{
						if (a!=null) h=!h;
						list=h?BubbleGame.horizontalEdges:BubbleGame.verticalEdges;
					} else {
						list=list.next;
					}
			
					// avoid current edge; the end of a list always goes on to a list's head, so the
					// search never stops on null
				} while ((list==null)||(j++<=40)&&(
						(list==BubbleGame.currentSegment)||
						(list==a)||
						BubbleGame.randomRange(0,4)<2)
				);
				
				pool[i].state=2;
				pool[i].currentNode=list;
				pool[i].position=BubbleGame.randomRange(list.low,list.high);
				pool[i].horizontal=h;
				
				pool[i].forward=(pool[i].position&1)==0; // 50% of going forward 
				
				pool[i].step=BubbleGame.randomRange(speedScale>>1,speedScale);
				// Splits step into whole units and 128ths; with speedScale 32 the step is at most
				// 32, so speed is 0 and movement comes only from accum passing 128.
				pool[i].speed=pool[i].step/128;
				pool[i].step=pool[i].step%128;
			}
		}
	}
	
	public static final void stepAgents() {
		// i advances only when slot i is kept, because a removal shifts the next walker into slot
		// i; every active slot needs a currentNode here.
		for (int i=1;i<=activeCount;)
		{
			Agent r=pool[i];
			
			boolean h=r.horizontal;
			Segment n=BubbleGame.findSegmentAt(r.currentNode.x, r.position, h?BubbleGame.horizontalEdges:BubbleGame.verticalEdges);
			
			if (n!=null)
			{
				r.currentNode=n;
				i++;
				continue;
			}

			// remove if victim of bad luck
			if (BubbleGame.randomRange(0,3)>=BubbleGame.bonusRate)
			{
				for (int j=i+1;j<=activeCount;j++)
				{
					pool[j-1]=pool[j];
				}
				activeCount--;
					
				pool[activeCount+1]=r;
			} else {
				// accum takes the first and position the second coordinate, in the order
				// tryDispatch passes them to showResult.
				if (r.horizontal) {
					r.accum=r.position;
					r.position=r.currentNode.x;
				} else { 
					r.accum=r.currentNode.x;
				}
				i++;
			}
			r.currentNode=null;
			
			BubbleGame.addPoints(16);
			r.state=-2;
		}
	}

	public static final boolean tryDispatch() {
		// The leader goes first; when it is idle or misses, walkers are tried in slot order and
		// only the first hit is reported.
		if (pool[0].state>-1&&pool[0].tryAdvance())
		{
			BubbleGame.showResult(BubbleGame.cursorX,BubbleGame.cursorY,2);
			return true;
		} else {
			for (int i=1;i<=activeCount;i++)
			{
				if (pool[i].state>-1&&pool[i].walkEdges(BubbleGame.horizontalEdges,BubbleGame.verticalEdges))
				{
					int n=pool[i].currentNode.x;
					int m=pool[i].position;
					int pH=(pool[i].forward?m+(Agent.turnTolerance>>1):m-(Agent.turnTolerance>>1));
	
					BubbleGame.showResult(pool[i].horizontal?pH:n,pool[i].horizontal?n:pH, 3);
					pool[i].state=-1;
					return true;
				}
			}
			return false;
		}
	}

	public static final void initLeader(boolean horizontal,boolean forward) {
		Agent r=pool[0];
		r.horizontal=horizontal;
		r.forward=forward;
		r.accum=BubbleGame.randomRange(BubbleGame.leaderDelay<<1, BubbleGame.leaderDelay);
		r.currentNode=BubbleGame.currentSegment;
		r.position=(r.forward?r.currentNode.low:r.currentNode.high);
		r.state=0;
	}

	public static final void resetLeader() {
		pool[0].currentNode=null;
		pool[0].accum=0;
		pool[0].state=-1;
	}
	
	private boolean tryAdvance() {
		// count down from allotted time
		if (state<2) {
			accum++;
			// From state 0 the leader gets a fresh delay for state 1; from 1 it reaches 2 with
			// accum zeroed for walkEdges.
			if (accum>=-1)
			{
				state++;
				if (state>1) accum=0;
				else accum=BubbleGame.randomRange(BubbleGame.leaderDelay<<1, BubbleGame.leaderDelay);
			}
			return false;
		} else {
			return walkEdges(BubbleGame.cutHorizontals, BubbleGame.cutVerticals); 
		}
	}
	
	private boolean walkEdges(Segment listA,Segment listB) {
		int limit=speed;
		
		// With the leader's default step 64 and speed 1, accum runs 64, 128, 192 then 64, giving
		// limits 1, 1, 2, since only more than 128 overflows.
		accum+=step;
		if (accum>128) {
			limit++;
			accum=accum%128;
		}
		
		for (;limit>0;) {
			int move;
						
			if (currentNode==BubbleGame.currentSegment) {
				int y=(BubbleGame.horizontal?BubbleGame.cursorX:BubbleGame.cursorY),h;
				if ((h=y-position)<0) h=-h;
				if (h<=turnTolerance)
				{
					return true;
				}
			}

			// When the remaining limit covers this distance the walker turns onto the
			// perpendicular segment ending at the reached corner; the endpoint is read before
			// currentNode is replaced, and the old fixed coordinate becomes the position on the
			// new one.
			move=(forward?currentNode.high-position:position-currentNode.low);
			
			if (move>limit) {
				if (forward)
				{
					position+=limit;
				} else {
					position-=limit;
				}
				limit=0;
			} else {
				position=currentNode.x;
			    horizontal=!horizontal;
		    
			    currentNode=BubbleGame.findSegmentEndingAt(forward?currentNode.high:currentNode.low,position,horizontal?listA:listB);
	
		    	// No segment at the corner ends the walk with currentNode null and false.
		    	if (currentNode==null) {
		    		break;
				}
			    
			    forward=(position==currentNode.low);
			    
			    limit-=move;
			}
		}
		
		return false;
	}
}
