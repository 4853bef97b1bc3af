/*
 * Shows a panorama with hotspot outlines and turns pointer events into actions that the host runs.
 * Each pointer event goes through dispatchEvent, which converts the screen point to longitude and
 * latitude units (10000 per turn of longitude, latitude 0 to 10000). It asks the host which action
 * ids lie at that point, runs most of them at once, and keeps only type 6 subtype 0 ids in
 * actionIds. paint uses that list to draw each kept action's outline in red into the offscreen
 * buffer, through buildSegments, drawSegment and the Projector-based toScreenCoords. Before a
 * panorama is loaded, paint instead lays out a message, the main image, a built-in logo and a
 * status line, while mouseDown and mouseUp share previousActionIds and lastTime to tell a click
 * from a drag.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

public class PanoramaView extends ViewerBase 
{
    /**
     * Milliseconds after lastTime during which a release still counts as a click and shouldUpdate
     * holds back redraws; 350 when slowMode is set, else 150.
     */
    public static long      clickWindow = !slowMode ? 150 : 350 ;

    public Image            logoImage ;
    /**
     * Component bounds grown by 100 pixels on every side; paint sets it just before buildSegments,
     * so outline points slightly off screen still pass isVisibleAt.
     */
    public Rectangle        expandedBounds ;
    public hm20ipix         host = null ;
    /**
     * One-element list whose first entry is the longitude passed to the host; adjustCursor
     * rewrites it on every dispatch, and its previous value guides the next choice.
     */
    public Vector           anchorValues = null ;
    /**
     * One-element list holding the latitude of the last dispatched point, reused across calls.
     */
    public Vector           pointArgs = null ;
    /**
     * Action ids left after the last dispatch, only those of type 6 with subtype 0; never null
     * after construction, and a change from empty to non-empty triggers a repaint.
     */
    public Vector           actionIds = null ;
    /**
     * Snapshot of actionIds taken at mouse-down; mouseUp only treats the release as a click when
     * the list is unchanged.
     */
    public Vector           previousActionIds = null ;
    /**
     * True between mouseEnter and mouseExit; onUpdate then re-dispatches a move at lastPoint so
     * the hotspot under a still pointer follows view changes.
     */
    public boolean          pointerInside = false ;
    public boolean          traditionalNav = false ;

    /**
     * Compares two lists of Integer ids as sets: equal sizes and every value of a found somewhere
     * in b, in any order. Duplicates are not matched one to one, so [1, 1] and [1, 2] compare
     * equal.
     */
    private final boolean sameValues (Vector a, Vector b)
    {
        if (a.size() != b.size())
            return (false) ;
        for (int i = 0 ; i < a.size() ; i++)
        {
            int     value = ((Integer)(a.elementAt(i))).intValue() ;
            int     j ;
            for (j = 0 ; j < b.size() ; j++)
                if (((Integer)(b.elementAt(j))).intValue() == value)
                    break ;
            if (j == b.size())
                return (false) ;
        }
        return (true) ;
   	}

    /**
     * Steps from p1 toward p2 in angle space and stores in intersection the screen point of the
     * first sample that isVisibleAt accepts, returning whether one was found. The longitude
     * difference is first wrapped into -pi to pi so the walk takes the short way round: p1 at 3.0
     * and p2 at -3.0 rad give 0.283 instead of -6.0.
     */
    private final boolean findIntersection (float[] p1, float[] p2, float[] intersection)
    {
		float       deltaLong = p2[0] - p1[0] ;
    	float       deltaLat = p2[1] - p1[1] ;

		if (deltaLong > (float)Math.PI) 
			deltaLong -= (float)Math.PI * 2 ;
		else if (deltaLong < -(float)Math.PI) 
			deltaLong += (float)Math.PI * 2 ;

        // About ten samples per radian of the larger difference, rounded, so 0.35 rad gives 4
        // samples. Below 0.05 rad count is 0, the loop never runs and the result is false. Samples
        // start at p1 and stop one step short of p2.
        int         count = (int)(10 * Math.max(Math.abs(deltaLong), Math.abs(deltaLat)) + 0.5f) ;
     	float       deltaX = deltaLong / count ;
     	float       deltaY = deltaLat / count ;
        float[]     currentPoint = { p1[0], p1[1] } ;
        int         i ;

		for (i = 0 ; i < count ; ++i, currentPoint[0] += deltaX, currentPoint[1] += deltaY)
 			if (isVisibleAt (currentPoint, intersection))
				break ;

		return (i < count) ;
    }

    /**
     * Trims the edge from p1 to p2 to its visible part by searching from each end, then draws that
     * part in red on the offscreen buffer. Returns false and draws nothing if either search fails.
     */
    private final boolean drawSegment (float[] p1, float[] p2)
    {
        float[]     segmentStart = new float[2] ;
        float[]     segmentEnd = new float[2] ;

		if (!findIntersection (p1, p2, segmentStart) || !findIntersection (p2, p1, segmentEnd))
			return (false) ;

        Graphics    g = offscreen.getGraphics() ;
        
        g.setColor (Color.red) ;
        g.drawLine ((int)segmentStart[0], (int)segmentStart[1], 
                    (int)segmentEnd[0], (int)segmentEnd[1]) ;                   
        return (true) ;
    }

    /**
     * Draws the outline of each listed action. The host supplies two Integer lists per action,
     * index 0 with longitudes and index 1 with latitudes, in the same units as screenToSpherical.
     * The first action whose lists are missing or shorter than 4 ends the loop with false, so
     * later actions are not drawn.
     */
    private final synchronized boolean buildSegments()
    {
    	for (int k = 0 ; k < actionIds.size() ; ++k)
        {
                	final 	int	    actionId = ((Integer)(actionIds.elementAt(k))).intValue() ;
            final 	Vector	anchorVector1 = host.getSpatialVector (actionId, 0) ;
            final 	Vector	anchorVector2 = host.getSpatialVector (actionId, 1) ;

            if (anchorVector1 == null)
                return (false) ;
            if (anchorVector1.size() < 4 || anchorVector2 == null || anchorVector2.size() < 4)
                return (false) ;

        	// Exactly four entries are used as a quadrilateral; longer lists give size minus 4
        	// vertices, so 10 entries give 6.
        	int     count = anchorVector1.size() != 4 ? anchorVector1.size() - 4 : 4 ;
        	float[][] anchors = new float[count][2] ;

            for (int i = 0 ; i < count ; ++i)
            {
                // Longitude 2500 becomes pi/2; latitude 5000 becomes 0 and latitude 0 becomes
                // -pi/2.
                anchors[i][0] = ((Integer)(anchorVector1.elementAt (i))).intValue() / 5000.f * (float)Math.PI ;
                anchors[i][1] = ((((Integer)(anchorVector2.elementAt (i))).intValue() / 10000.f) - 0.5f) * (float)Math.PI ;
            }
            // The modulo joins the last vertex back to the first, closing the polygon.
            for (int i = 0 ; i < count ; ++i)
                drawSegment (anchors[i], anchors[(i + 1) % count]) ;
    	}
        return (true) ;
    }

    /**
     * Resolves the action ids at a screen point and reacts to the result. The latitude goes into
     * pointArgs and the longitude into anchorValues before the host is asked. Any id that is not
     * type 6 subtype 0 is run through handleAction and dropped, and the rest become the new
     * actionIds. A list that just became non-empty repaints so paint can draw outlines; any other
     * change of the set calls the base onUpdate.
     */
    private final synchronized void dispatchEvent (byte type, int x, int y)
    {
        // Keeps the old list to compare against after actionIds is replaced.
        Vector      previousActions = actionIds ;
        Point       p = screenToSpherical (x, y) ;

        pointArgs.setElementAt (new Integer (p.y), 0) ;
	    adjustCursor (p.x) ;
        actionIds = host.handleMediaEvent (host, ((hm20player)host).trackID, type, 
                                           0, 1, anchorValues, pointArgs) ;
        // Types 4 and 5, sent on enter and exit, get no retry. On the retry adjustCursor sees an
        // empty list, so the longitude moves to whichever of x and x plus 10000 was not just
        // tried.
        if (type != 4 && 
            type != 5 && 
            (actionIds == null || actionIds.size() == 0))
        {
            // Nothing found: shift the longitude once more and retry.

            adjustCursor (p.x) ;
            actionIds = host.handleMediaEvent (host, ((hm20player)host).trackID, type, 
                                               0, 1, anchorValues, pointArgs) ;
        }

        // The host may return null; an empty list replaces it so the loop, sameValues and later
        // size() calls work.
        if (actionIds == null)
            actionIds = new Vector() ;
            
        // Run every action right away except type 6 / subtype 0, which stays listed.

        for (int i = 0 ; i < actionIds.size() ; ++i)
        {
            int     actionId = ((Integer)(actionIds.elementAt (i))).intValue() ;
            int     actionType = host.getActionType (actionId) ;
            int     actionSubType = host.getActionSubType (actionId) ;

            if (actionType != 6 || actionSubType != 0)
            {
                host.handleAction (actionId) ;
                // Stepping i back after removal keeps the next id from being skipped.
                actionIds.removeElementAt (i--) ;
            }   
        }
        
        if (previousActions.size() == 0 && actionIds.size() != 0)
                repaint() ;
        else if (!sameValues (actionIds, previousActions))
                super.onUpdate() ;
    }
    
	/**
	 * Converts an angle pair to screen coordinates in screenPoint, clips them with clipToView, and
	 * accepts them when they fall inside expandedBounds; a failed conversion counts as not
	 * visible.
	 */
	private final boolean isVisibleAt (float[] position, float[] screenPoint)
	{
		screenPoint[0] = position[0] ;
		screenPoint[1] = position[1] ;
		if (!toScreenCoords (screenPoint))
			return (false) ;
		
		clipToView (screenPoint) ; 
		
		return (expandedBounds.inside ((int)(screenPoint[0]), 
                                        (int)(screenPoint[1]))) ;
	}

    /**
     * A new Projector is set up on each call with the shared scale and the current sensor
     * orientation and aimed at the point, with latitude negated. The centre of its view is
     * projected, and the returned depth and screen point go to ViewGeometry.unproject, whose
     * result is returned.
     */
    private final boolean toScreenCoords (float[] xy)
    {
        // Maps a longitude/latitude pair to screen coordinates in place.
        
        Projector   projector = new Projector () ;
        projector.setScale (ViewGeometry.scale) ;
        projector.setOrientation (SensorState.getOrientation()) ;
        projector.setView (new float[] { xy[0], -xy[1], 1.0f }) ; 
		
        float[]     spherePoint = new float[] { 0, 0 } ;
        float[]     screenPoint = new float[2] ;
        float   	d = projector.project (spherePoint, screenPoint) ;
		return (ViewGeometry.unproject (d, screenPoint, xy)) ;
    }
    
    /**
     * Picks the longitude sent to the host. While actions are listed, it uses x or x plus 10000,
     * whichever is closer to the previous anchor, keeping the value continuous across the wrap:
     * previous 10100 and x = 50 give 10050. With no actions, repeating the previous value flips it
     * to x plus 10000.
     */
    private final void adjustCursor (int x)
    {
        // A full turn of longitude is 10000 units.
    	if (actionIds != null && actionIds.size() > 0)
    	{
            int         x0 = ((Integer)(anchorValues.firstElement())).intValue() ;
            int         x1 = x + 10000 ;
      
            if (Math.abs (x1 - x0) < Math.abs (x - x0))
                x = x1 ;
    	}
        else if (((Integer)(anchorValues.firstElement())).intValue() == x)
            x += 10000 ;
        anchorValues.setElementAt (new Integer (x), 0) ;
	}

    /**
     * Turns a component point into longitude and latitude units, or (-10001, -10001) when no
     * panorama is loaded. After removing panoOffset, the point is combined with the view axes and
     * a forward term of scale times angles[2] to form a ray. Longitude is atan2 of its x and z
     * parts scaled so half a turn is 5000; latitude is asin of its normalised y part mapped to 0
     * to 10000, so a ray with no y part gives 5000.
     */
    private final Point screenToSpherical (int screenX, int screenY)
    {

        if (panorama == null)
            return (new Point (-10001, -10001)) ;
      
        screenX -= (int)panoOffset[0] ;
        screenY -= (int)panoOffset[1] ;
        
        float[]     screenViewX = ViewGeometry.viewX ;
        float[]     screenViewY = ViewGeometry.viewY ;
        float[]     screenViewDir = ViewGeometry.viewDir ;
        float       screenViewDirLength = ViewGeometry.scale * ViewGeometry.angles[2] ;
        float[]     sphericalView = new float[3] ;                
        
        sphericalView[0] = screenX * screenViewX[0] +
                           screenY * screenViewY[0] +
                           screenViewDirLength * screenViewDir[0] ;
        sphericalView[1] = screenX * screenViewX[1] +
                           screenY * screenViewY[1] +
                           screenViewDirLength * screenViewDir[1] ;
        sphericalView[2] = screenX * screenViewX[2] +
                           screenY * screenViewY[2] +
                           screenViewDirLength * screenViewDir[2] ;

        float   length = (float)Math.sqrt (sphericalView[0] * sphericalView[0] +
                                              sphericalView[1] * sphericalView[1] +
                                              sphericalView[2] * sphericalView[2]) ;
        Point   p = new Point ((int)(5000.0f * (float)Math.atan2 (sphericalView[0], sphericalView[2]) / Math.PI),
                               (int)(10000.0f * (float)Math.asin (sphericalView[1] / length) / Math.PI + 5000.0)) ;
        
        // Wrap negative longitudes by one full turn.
        if (p.x < 0)
            p.x += 10000 ;
       
        return (p) ;
    }

    /**
     * Builds images through the host, always passing 1 as its first argument.
     */
    @Override
    public final Image createImage (byte[] byteArray)
    { 
        return (host.createImage (1, byteArray)) ;
    }

    /**
     * The hold applies only in state 1; otherwise the base class decides.
     */
    @Override
    public final boolean shouldUpdate()
    { 
        // Hold back updates within the click window unless navigation is traditional.
    	return (state == 1 && !traditionalNav && 
    	            System.currentTimeMillis() - lastTime < clickWindow ?
                        false : super.shouldUpdate()) ;
    }
	    
    /**
     * Builds logoImage as a 206 by 26 image from the built-in packed table through makeImage, then
     * passes data on to the base class.
     */
    @Override
    public final void loadLogo (int[] data)
    {
        logoImage = makeImage (data, 206, 26, 
                          new int[] {
383846113, 232851169, 283247334, 65209315, 115475426, 249758691, 232915682, 249891810,
887162593, 232851169, 283247330, 65143523, 65210082, 65145825, 48432099, 232915682,
232850913, 165741281, 870385377, 232851169, 283247330, 65143524, 31721186, 65145570,
48497124, 232919521, 98634209, 48307939, 65077730, 81986785, 31589345, 65209570,
31524577, 31589345, 65078754, 48366562, 48497124, 115475426, 65274596, 31719908,
65274850, 31589090, 65275617, 149095398, 31523809, 65077987, 81854945, 48431585,
65077986, 48300769, 65078242, 48300769, 48301025, 48300770, 115475169, 48301025,
98697958, 65143265, 31523298, 115802850, 48366306, 48366049, 31523298, 48366306,
31588835, 48366305, 65144547, 81855457, 65077985, 48301025, 65077729, 65078242,
48301026, 65077985, 65079009, 65078241, 48300769, 65077985, 65079009, 65078241,
31524578, 48366562, 48366049, 31523298, 115475426, 48366306, 48366306, 31523297,
31589090, 48366050, 48366306, 82053602, 48301025, 65077985, 65077729, 31523297,
115409889, 65078246, 48301025, 65274849, 65077985, 48562913, 65079009, 65078241,
31524578, 48366562, 48366049, 31523298, 115475426, 48366306, 48366306, 31523297,
31589094, 31589090, 48366562, 31591393, 31523809, 65077985, 65077729, 31523297,
65274849, 65406689, 65077985, 65078241, 65077985, 48301793, 65079009, 65078241,
31524578, 48366562, 48366051, 31590114, 65143522, 48366306, 48366051, 31589090,
98697954, 48366306, 48367073, 98632161, 65078241, 48301025, 31523297, 31523553,
65078241, 65078497, 65077985, 65077985, 48366561, 65077985, 48301025, 48301025,
115409889, 81856482, 48366562, 48366051, 31590114, 65143522, 48366306, 48366051,
31589090, 48366050, 31654626, 48366306, 98633185, 31523809, 65077985, 81855457,
65077986, 65078241, 65077731, 65078241, 65143265, 65274849, 65209572, 115607009,
132252390, 65143521, 48367330, 65143780, 81920482, 48300770, 65274850, 31589090,
65341157, 65209569, 48366561, 65078498, 31523809, 82001121, 2135875967, 1289912191,
2139062143, 618796001, 350297319, 266432481, 316736225, 350297313, 1155612897, 316736225,
350297313, 1155612643, 65209313, 31524067, 31523298, 98765281, 81986273, 65078499,
132188129, 31589089, 65078241, 48300513, 48432097, 31589601, 31589090, 65209569,
31589091, 1071711201, 65077986, 115409634, 48301025, 65079521, 65078241, 31523809,
65078241, 115802594, 48300513, 65078241, 48366305, 65077986, 48301026, 48366305,
31523809, 65143521, 48316641, 65078241, 48302049, 48301025, 65078241, 148965345,
48300513, 148965089, 132187105, 48300513, 81855201, 65078241, 48301025, 65078241,
65077729, 65078241, 65077985, 1088488417, 65077985, 132186849, 65078245, 148964580,
48300513, 98830049, 132187105, 48300513, 81855201, 65078241, 48301025, 65078241,
65077733, 65078241, 48316641, 65078241, 48302049, 48301025, 65079521, 65078241,
65077985, 31524065, 65079009, 132187105, 48300513, 81855201, 65078241, 48301025,
65078241, 65077729, 132187105, 48316641, 65078241, 48302049, 48301025, 65078241,
81855457, 65077986, 65078753, 48367329, 132187105, 65078753, 48301025, 65077985,
65078241, 65078241, 31523809, 65078241, 48316641, 81986529, 132252129, 65078499,
115541474, 31523809, 115474913, 115802593, 65078241, 98632417, 81986529, 65078241,
65078241, 48432353, 65077986, 31 }) ;
		super.loadLogo (data) ;
    }

   /**
    * After the base update, a pointer still inside the view is re-dispatched as a move at
    * lastPoint, since the view may have turned under it.
    */
   @Override
   public final synchronized void onUpdate()
    {
        super.onUpdate() ;
        if (pointerInside)
            dispatchEvent ((byte)100, lastPoint.x, lastPoint.y) ;
    }
    
    /**
     * With traditional navigation, a double click without the meta key dispatches type 10 at once,
     * because mouseUp never does in that mode. The current action list is saved for mouseUp to
     * compare.
     */
    @Override
    public final boolean mouseDown (Event event, int x, int y)
    {
    	if (traditionalNav && super.active && event.clickCount == 2 && 
    	        (event.modifiers & Event.META_MASK) != Event.META_MASK)
	    	dispatchEvent ((byte)10, x, y) ;
    
        previousActionIds = actionIds ;
        return (super.mouseDown (event, x, y)) ;
    }
    
    /**
     * Marks the pointer inside and dispatches type 4, which dispatchEvent does not retry at the
     * shifted longitude.
     */
    @Override
    public final boolean mouseEnter (Event event, int x, int y)
    {
        pointerInside = true ;
        dispatchEvent ((byte)4, x, y) ;
    	return (super.mouseEnter (event, x, y)) ;
    }
    
    /**
     * Marks the pointer outside and dispatches type 5, which also gets no retry.
     */
    @Override
    public final boolean mouseExit (Event event, int x, int y)
    {
        pointerInside = false ;
        dispatchEvent ((byte)5, x, y) ;
    	return (super.mouseExit (event, x, y)) ;
    }
    
	/**
	 * Hover dispatches only while the view is active.
	 */
	@Override
	public final boolean mouseMove (Event event, int x, int y)
    {
    	if (super.active)
            dispatchEvent ((byte)100, x, y) ;
        return (super.mouseMove (event, x, y)) ;
	}
	
	/**
	 * A release becomes a click, dispatched as type 10, only when navigation is not traditional,
	 * the view is active, meta is up, actions are listed and equal to those at mouse-down, the
	 * pointer moved under 6 pixels in x plus y, and less than clickWindow has passed since
	 * lastTime. Down at (100, 100) and up at (103, 102) moves 5 and passes. In that case the base
	 * mouseUp still runs first, but true is returned.
	 */
	@Override
	public final boolean mouseUp (Event event, int x, int y)
	{
        if (traditionalNav || !super.active ||
            (event.modifiers & Event.META_MASK) == Event.META_MASK ||
    	    actionIds == null || actionIds.size() == 0 ||
    	    !sameValues (actionIds, previousActionIds) ||
    	    Math.abs (downPoint.x - x) + Math.abs (downPoint.y - y) >= 6 ||
    	    System.currentTimeMillis() - lastTime >= clickWindow)
			return (super.mouseUp (event, x, y)) ;
    	
        super.mouseUp (event, x, y) ;

        dispatchEvent ((byte)10, x, y) ;
		return (true) ;
	}

    /**
     * With a panorama loaded and actions listed, outlines are drawn into offscreen before it is
     * copied to g, so they appear in this frame. Before loading, the message, main image and logo
     * are laid out: the image gets the height left after two text lines, 16 pixels and the logo,
     * and is scaled to fit but never enlarged.
     */
    @Override
    public final void paint (Graphics g)
    {
	    if (panorama != null && actionIds.size() != 0)
        {
            Rectangle   bounds = bounds() ;

            expandedBounds = new Rectangle (bounds.x - 100, bounds.y - 100,
                                            bounds.width + 200, bounds.height + 200) ;
    	    buildSegments() ;        
        }

        int         width = size().width ;
        int         height = size().height ;
        FontMetrics fontMetrics = g.getFontMetrics() ;
        int         textHeight = (fontMetrics.getHeight() + 4) ;
        int         logoWidth = logoImage.getWidth (null) ;
        int         logoHeight = logoImage.getHeight (null) ;
        int         imageHeight = Math.max (height - (2 * textHeight) - 16 - logoHeight, 0) ;
        float       mainImageHeight = mainImage.getHeight (null) ;
        float       mainImageWidth = mainImage.getWidth (null) ;
        // Fit factor capped at 1: a 200 by 100 image in width 400 and imageHeight 80 gives min(2,
        // 0.8, 1) = 0.8, drawn at 160 by 80.
        float       scale = Math.min (Math.min (width / mainImageWidth, imageHeight / mainImageHeight), 1) ;
    
        int         scaledWidth = (int)(mainImageWidth * scale) ;
        int         scaledHeight = (int)(mainImageHeight * scale) ;
    
		if (panorama != null)
			g.drawImage (offscreen, 0, 0, null) ;
        else 
        {
            int         descent = fontMetrics.getDescent() ;

            String      text = this.message ;
            int         messageWidth = g.getFontMetrics().stringWidth (text) ;
        
            // A message wider than the view loses its first 10 characters.
            if (messageWidth > width)
            {
                text = text.substring (10) ;
                messageWidth = g.getFontMetrics().stringWidth (text) ;
            }
            // An ArithmeticException from these drawing calls is dropped and the status line is
            // still drawn.
            try
            { 
                g.drawString (text, (width - messageWidth) / 2, height - descent - 16 - logoHeight) ;
			    g.drawImage (mainImage, (width - scaledWidth) / 2, 
						     (imageHeight - scaledHeight) / 2 + textHeight + 4, 
						     scaledWidth, scaledHeight, this) ;
			    g.drawImage (logoImage, (width - logoWidth) / 2, height - logoHeight - 4, 
						     logoWidth, logoHeight, null) ;		
            }
            catch (ArithmeticException exception)
            {
            }
        }

        String      text = getStatus() ;
        int         textWidth = g.getFontMetrics().stringWidth (loadState == 0 ? "Loading IPIX" : text) ;
		int         ascent = fontMetrics.getAscent() ;
		int 		imageTop = (imageHeight + scaledHeight) / 2 ;

		// The status goes below the image when three text lines, two 8-pixel gaps, the logo and
		// imageTop fit in the height; otherwise it is drawn at the top.
		if (3 * textHeight + 8 + 8 + logoHeight + imageTop <= height)
			g.drawString (text, (width - textWidth) / 2, textHeight + 8 + imageTop + ascent) ;
		else
	        g.drawString (text, (width - textWidth) / 2, 4 + ascent) ;
    } 
    
    @Override
    public final Dimension preferredSize()
    { 
        return (panel.preferredSize()) ; 
    }

    /**
     * Reads the Navigation applet parameter; only "traditional", in any letter case, turns on
     * traditionalNav. The one-element anchor and point lists are reused by every dispatch, and
     * actionIds starts empty so paint and dispatchEvent can call size() on it.
     */
    public PanoramaView (hm20ipix host, Applet applet, String name)
    {  
        super (applet, name) ;
        
        String      navType = applet.getParameter ("Navigation") ;
        
        traditionalNav = navType != null && navType.equalsIgnoreCase ("traditional") ;
		this.host = host ;

		anchorValues = new Vector (1) ;
		pointArgs = new Vector (1) ;
		pointArgs.addElement (new Integer (0)) ;
		anchorValues.addElement (new Integer (0)) ;

        actionIds = new Vector() ;
    }
};
