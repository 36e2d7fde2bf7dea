/*
 * Swing panel that scatters a growing number of randomly colored 10-pixel dots over a white
 * background. startAnimation starts a thread that runs run(), which every 20 ms raises index and
 * asks for a repaint. paint draws index dots, and once index passes 100 it holds it at 100.
 * stopAnimation clears the flag and waits for the thread.
 */
package se.garvabex.celebrate.graphic;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Random;

import javax.swing.JPanel;

public class Fireworks extends JPanel implements Runnable {

	private static final long serialVersionUID = 6663777692411512492L;
	private float tween_time = 0;
	private Thread thread;
	/**
	 * volatile, so the animation thread sees the false written by stopAnimation on another thread.
	 */
	private volatile Boolean isRunning = false;
    private int x, y; 
	private Random random = new Random();
	/**
	 * MAGENTA appears twice, so it is drawn about 2 times in 8.
	 */
	private Color[] colors = {Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.MAGENTA, Color.RED, Color.PINK};
    /**
     * Number of dots paint draws; run raises it by one per tick.
     */
    private int index = 0;
	
	public boolean isRunning() {
		return isRunning;
	}

	public void startAnimation() {
		// A second call while running starts no extra thread.
		if (isRunning() == false) {
			isRunning = true;
			thread = new Thread(this);		
			thread.start();
		}		
	}

	
	public void stopAnimation() {
		// Clears the flag before waiting for the thread, since run() loops while it is true.
		if (isRunning()) {
			try {
				isRunning = false;
				// Wait up to one second for the thread
				thread.join(1000);
			} catch (InterruptedException ex) {
			}
		}
	}
	
	@Override
	public void paint(Graphics g) {
    	g.setColor(Color.WHITE);
    	g.fillRect(0, 0, this.getWidth(), this.getHeight());
		for(int i = 0; i < index; i++){
			// The cap is checked inside the loop, so when index is 0 nothing is drawn and the cap
			// is not applied.
			if(index > 100) index = 100;
	    	// Colors and positions are drawn fresh on every paint, so each repaint scatters the
	    	// dots anew instead of moving them.
	    	g.setColor(this.colors[random.nextInt(this.colors.length)]);
	    	x = random.nextInt(this.getWidth());
	    	y = random.nextInt(this.getHeight());
	    	g.fillArc(x, y, 10, 10, 90, 360);
		}
    	
        // releases the graphics context
        g.dispose();		
	}

	@Override
	public void run() {
		while(isRunning) {
			try {
				Thread.sleep(20);
			} 
			catch (InterruptedException e) {
				// The interrupt is only printed, and the loop keeps going while the flag is true.
				e.printStackTrace();
			}
			y++;
			// time ticks forward.
			tween_time += .001;
			// increment our loop index.
			index++;
			x = (int) Math.abs((Math.PI * tween_time) * 180 );
			repaint();
		}		
	}
}
