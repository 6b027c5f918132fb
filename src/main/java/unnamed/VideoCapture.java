/*
 * Shows a camera viewfinder on the screen's form, then, when started as a thread, takes one
 * snapshot, turns it into a preview and switches the display back to the canvas. state moves from
 * 1 (waiting text) to 2 (preview) once the snapshot succeeds, and paint draws whichever applies
 * under a gradient header. close releases the player and runs after every capture attempt and on
 * constructor failure.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

/**
 * Captures a snapshot from the camera through a VideoControl and shows
 * a scaled preview of it.
 */
public class VideoCapture extends Thread {
    private MainCanvas screen;
    private VideoControl videoControl;
    private Player player;
    /**
     * The raw snapshot bytes, in the encoding the snapshot request names.
     */
    public byte[] snapshot=null;
    private int imageWidth;
    private int imageHeight=-1;
    private int headerHeight;
    public int state=1;
    private Image preview=null;
    private String encodingParams;
    /**
     * Hold the source image's size during scaling; imageWidth and imageHeight hold the preview's.
     */
    private int scaledWidth=0;
    private int scaledHeight=0;
    private int[] topColorGradient;

    public VideoCapture(MainCanvas screen) throws Exception{
        this.screen = screen;
        this.headerHeight=MainCanvas.lastIndex+6;
        // Setting 8 picks the snapshot size; case 0 asks for 320x240 only when cameraMode is 0,
        // and values outside 0 to 8, like case 0 otherwise, leave encodingParams null so the
        // default encoding is used.
        switch(MainCanvas.loadSetting(8))
        {
  			case 0:{if(MainCanvas.cameraMode==0) encodingParams = "&width=320&height=240";else encodingParams=null;break;}
        	case 1:{encodingParams = "&width=120&height=160";break;}
    		case 2:{encodingParams = "&width=240&height=320";break;}
  			case 3:{encodingParams = "&width=288&height=352";break;}
            case 4:{encodingParams = "&width=480&height=640";break;}
        	case 5:{encodingParams = "&width=160&height=120";break;}
    		case 6:{encodingParams = "&width=320&height=240";break;}
    			
  			case 7:{encodingParams = "&width=352&height=288";break;}
            case 8:{encodingParams = "&width=640&height=480";break;}
    		}

        // A listed set of device models opens the image capture locator and all others video
        // capture; any failure closes the player and rethrows with only the message.
        try {
        	//create viewfinder
        	if(MainCanvas.deviceModel.indexOf("Nokia5300")!=-1||MainCanvas.deviceModel.indexOf("Nokia6233")!=-1||MainCanvas.deviceModel.indexOf("Nokia6085")!=-1||MainCanvas.deviceModel.indexOf("Nokia6131")!=-1||MainCanvas.deviceModel.indexOf("Nokia5310")!=-1||MainCanvas.deviceModel.indexOf("Nokia3110c")!=-1||MainCanvas.deviceModel.indexOf("Nokia6300")!=-1||MainCanvas.deviceModel.indexOf("Nokia7390")!=-1)
        	{
        		player = Manager.createPlayer("capture://image");
        	}
        	else
        		player = Manager.createPlayer("capture://video");
        	// realize must come before getControl, and the control's GUI item is appended to
        	// screen.form to show the viewfinder.
        	player.realize();

            // Get the VideoControl of the Player
            videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
            screen.form.append((Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE,null));
	            // In cameraMode 1 the viewfinder is sized explicitly, smaller on one listed model.
	            if(MainCanvas.cameraMode==1)
	            {
		            if(MainCanvas.deviceModel.indexOf("EricssonW300c")>=0)
		            videoControl.setDisplaySize(58*2,54*2);
		        	else
		        	videoControl.setDisplaySize(120,160);
	            }
            player.start();
        } catch(Exception e) { close(); throw new Exception(e.getMessage());}
    }
    
	private Image scaleImage(Image m)
	{
		scaledWidth=m.getWidth();
		scaledHeight=m.getHeight();
		// The longer side is fitted to 3/5 of the matching screen side and the other keeps the
		// ratio; e.g. 640x480 on a 240-wide screen gives 144x108.
		if(scaledWidth>scaledHeight)
		{
			imageWidth=MainCanvas.screenWidth*3/5;
			imageHeight=scaledHeight*imageWidth/scaledWidth;
		}
		else
		{
			imageHeight=MainCanvas.screenHeight*3/5;
			imageWidth=imageHeight*scaledWidth/scaledHeight;
		}

		Image miniImage=Image.createImage(imageWidth,imageHeight);
		Graphics gMini=miniImage.getGraphics();
		// Nearest-neighbour copy: for each preview pixel (i, j) the clip admits only that pixel,
		// and the source is shifted so source pixel (i*scaledWidth/imageWidth,
		// j*scaledHeight/imageHeight) lands there.
		for(int j=0;j<imageHeight;j++)
			for(int i=0;i<imageWidth;i++)
			{
				gMini.setClip(i,j,1,1);
				gMini.drawImage(m,i-i*scaledWidth/imageWidth,j-j*scaledHeight/imageHeight,Graphics.TOP|Graphics.LEFT);
			}
		
		return Image.createImage(miniImage);
	}
		
    public void run() {
        // Holding the lock, run takes the snapshot, builds the preview and sets state 2; security
        // and media errors show a message instead, and any other exception skips both but still
        // runs the finally block.
        synchronized(this) {
        	try {
        		if(encodingParams == null) {
        			// Get a snapshot
        			snapshot=videoControl.getSnapshot(null);
        		} else {
        			// Get a snapshot
        			snapshot=videoControl.getSnapshot("encoding=jpeg"+encodingParams);
        		}
        		//resize Image to create preview
        		Image m=Image.createImage(snapshot,0,snapshot.length);
        		
        		preview=scaleImage(m);
        		// Drops the full-size image so only the preview stays referenced.
        		m=null;
        		state=2;
        	}
        	catch (SecurityException se) {
            	screen.showMessage(CanvasUtils.getStringResource(327),43,CanvasUtils.getStringResource(108),MainCanvas.captureAttempt,1,-1);
         	} catch (MediaException me) {
           		screen.showMessage(me.toString(),MainCanvas.actionCode,CanvasUtils.getStringResource(108),MainCanvas.captureAttempt,2,-1);
        	} finally {
            	// Whatever the outcome, the camera is released and the canvas becomes the
            	// displayed screen again.
            	close();
            	screen.display.setCurrent(screen);
        	}
        	screen.requestRepaint(Integer.MAX_VALUE);
        }
    }

    public void close() {
    	// A second call finds player null and only clears the fields again; exceptions from close
    	// are ignored.
    	try {
    		if(player != null) {
    			player.close();
    		}
    		player = null;
    		videoControl = null;
    	} catch(Exception ex) {

    	}
    }

    private void drawHeader(Graphics g)
    {
        // The gradient from resource colours 62 to 63 is rebuilt on each paint, one colour per
        // header row.
        topColorGradient=CanvasUtils.interpolateColors(CanvasUtils.getIntResource(62), CanvasUtils.getIntResource(63), headerHeight);
        for(int i=0;i<headerHeight;i++){
        	g.setColor(topColorGradient[i]);
        	g.drawLine(0,i,MainCanvas.screenWidth+1,i);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(CanvasUtils.getIntResource(64));
        g.drawString("Share Photo", MainCanvas.screenWidth/2,headerHeight/2-MainCanvas.getLineHeight(g)/2,Graphics.TOP|Graphics.HCENTER);
    }

    public void paint(Graphics g) {
    	CanvasUtils.drawFramedBox(g, 0, headerHeight ,2, MainCanvas.screenWidth, MainCanvas.screenHeight-headerHeight, false, false);
    	//reset clip
        g.setClip(0, 0, MainCanvas.screenWidth , MainCanvas.screenHeight);
        drawHeader(g);
        if(state==1)
        {
        	g.setColor(CanvasUtils.getIntResource(48));
        	g.drawString(CanvasUtils.getStringResource(226), MainCanvas.screenWidth/2,MainCanvas.screenHeight/2-(g.getFont().getHeight()+4)/2,Graphics.HCENTER|Graphics.TOP);
        }
        else
        if(state==2)
        {
			g.drawImage(preview,MainCanvas.screenWidth/2,MainCanvas.screenHeight/2,Graphics.VCENTER|Graphics.HCENTER);
        }

    	CanvasUtils.drawCorners(g, 0, headerHeight ,2, MainCanvas.screenWidth, MainCanvas.screenHeight-headerHeight);
    }
}
