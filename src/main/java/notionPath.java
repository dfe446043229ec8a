/*
 * Loads a path from a text file located relative to the applet's code base and replays it frame by
 * frame. The constructor skips to a line ending in "PositionInterpolator {", then past the next
 * line ending in "]", and readPositions collects three floats per comma-separated entry. The same
 * steps follow for "OrientationInterpolator {", with four floats per entry. buildArrays turns the
 * two lists into parallel per-frame arrays. index marks the current frame: advance and stepBy move
 * it, and the getters that take no frame read at it.
 */
import java.applet.Applet;
import java.io.DataInputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class notionPath
{
    public DataInputStream reader;
    /**
     * Stays true unless the whole file was read, because any failure in the constructor returns
     * before it is cleared.
     */
    public boolean loading;
    /**
     * Flat lists of boxed Floats, three per position and four per orientation, filled while
     * loading and then copied into the arrays.
     */
    public Vector positionData;
    public Vector orientationData;
    public float[] posX;
    public float[] posY;
    public float[] posZ;
    public float[] axisY;
    public float[] axisZ;
    public float[] angle;
    public float[] axisX;
    public int index;
    /**
     * When true, stepBy moves the index up; when false, down. It starts false, so the first stepBy
     * from frame 0 clamps to 0 and switches direction.
     */
    public boolean reversing;
    public boolean wrapped;
    
    public notionPath(final String fileName, final Applet applet) {
        this.reversing = false;
        this.wrapped = false;
        this.loading = true;
        this.positionData = new Vector();
        this.orientationData = new Vector();
        try {
            // Any exception in this block lands in the catch and leaves loading true, including
            // the NullPointerException from trimming the null readLine returns at end of input
            // before a marker; the finally block still closes the reader.
            this.reader = new DataInputStream(new URL(applet.getCodeBase(), fileName).openConnection().getInputStream());
            while (!this.reader.readLine().trim().endsWith("PositionInterpolator {")) {}
            // Reads through the line ending in "]", so parsing starts on the line after it.
            while (!this.reader.readLine().trim().endsWith("]")) {}
            this.readPositions();
            while (!this.reader.readLine().trim().endsWith("OrientationInterpolator {")) {}
            while (!this.reader.readLine().trim().endsWith("]")) {}
            this.readOrientations();
            this.buildArrays();
        }
        catch (Exception ex) {
            return;
        }
        finally {
            try {
                this.reader.close();
            }
            catch (Exception ex) {}
        }
        this.loading = false;
    }
    
    private void buildArrays() {
        // The frame count is the smaller of the two lists: 30 position floats (10 frames) and 48
        // orientation floats (12 frames) give 10 frames, dropping the last two orientations.
        final int min = Math.min(this.positionData.size() / 3, this.orientationData.size() / 4);
        this.index = 0;
        this.posX = new float[min];
        this.posY = new float[min];
        this.posZ = new float[min];
        this.axisY = new float[min];
        this.axisZ = new float[min];
        this.angle = new float[min];
        this.axisX = new float[min];
        for (int i = 0; i < this.posX.length; ++i) {
            this.posX[i] = (Float)this.positionData.elementAt(i * 3);
            this.posY[i] = (Float)this.positionData.elementAt(i * 3 + 1);
            this.posZ[i] = (Float)this.positionData.elementAt(i * 3 + 2);
        }
        for (int j = 0; j < this.axisY.length; ++j) {
            this.axisX[j] = (Float)this.orientationData.elementAt(j * 4);
            this.axisY[j] = (Float)this.orientationData.elementAt(j * 4 + 1);
            this.axisZ[j] = (Float)this.orientationData.elementAt(j * 4 + 2);
            this.angle[j] = (Float)this.orientationData.elementAt(j * 4 + 3);
        }
    }
    
    public final int getFrameCount() {
        return this.posX.length;
    }
    
    /**
     * Getters without a frame read at index; the At forms read any frame directly.
     */
    public final float getAxisX() {
        return this.axisX[this.index];
    }
    
    public final float getAxisXAt(final int frame) {
        return this.axisX[frame];
    }
    
    public final float getPositionX() {
        return this.posX[this.index];
    }
    
    public final float getPosXAt(final int frame) {
        return this.posX[frame];
    }
    
    public final float getAxisY() {
        return this.axisY[this.index];
    }
    
    public final float getAxisYAt(final int frame) {
        return this.axisY[frame];
    }
    
    public final float getPositionY() {
        return this.posY[this.index];
    }
    
    public final float getPosYAt(final int frame) {
        return this.posY[frame];
    }
    
    public final float getAxisZ() {
        return this.axisZ[this.index];
    }
    
    public final float getAxisZAt(final int frame) {
        return this.axisZ[frame];
    }
    
    public final float getPositionZ() {
        return this.posZ[this.index];
    }
    
    public final float getPosZAt(final int frame) {
        return this.posZ[frame];
    }
    
    public final float getAngle() {
        return this.angle[this.index];
    }
    
    public final float getAngleAt(final int frame) {
        return this.angle[frame];
    }
    
    public boolean isSwitchPoint() {
        return this.wrapped;
    }
    
    private void readPositions() {
        String line = null;
        boolean reading = true;
        boolean firstLine = true;
        try {
            while (reading) {
                // Reading stops at a line ending in "] },", or returns early at a token inside a
                // line that ends that way.
                line = this.reader.readLine().trim();
                if (line.endsWith("] },")) {
                    reading = false;
                }
                else {
                    if (firstLine) {
                        // Only the first line carries text before the values, so it is cut just
                        // past the first character with code 91.
                        line = line.substring(line.indexOf(91) + 1, line.length());
                        firstLine = false;
                    }
                    // Entries are split by commas and their parts by spaces: "1 2 3, 4 5 6" adds 1
                    // to 6 in order. A token with fewer than three parts throws, and the catch
                    // below rethrows that as a RuntimeException that ends the constructor.
                    final StringTokenizer stringTokenizer = new StringTokenizer(line, ",");
                    for (int countTokens = stringTokenizer.countTokens(), i = 0; i < countTokens; ++i) {
                        final String nextToken = stringTokenizer.nextToken();
                        if (nextToken.endsWith("] },")) {
                            return;
                        }
                        final StringTokenizer stringTokenizer2 = new StringTokenizer(nextToken, " ");
                        this.positionData.addElement(new Float(stringTokenizer2.nextToken()));
                        this.positionData.addElement(new Float(stringTokenizer2.nextToken()));
                        this.positionData.addElement(new Float(stringTokenizer2.nextToken()));
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Same scan as readPositions, but each entry yields four floats, which buildArrays stores as
     * axis x, y, z and then angle.
     */
    private void readOrientations() {
        String line = null;
        boolean reading = true;
        boolean firstLine = true;
        try {
            while (reading) {
                line = this.reader.readLine().trim();
                if (line.endsWith("] },")) {
                    reading = false;
                }
                else {
                    if (firstLine) {
                        line = line.substring(line.indexOf(91) + 1, line.length());
                        firstLine = false;
                    }
                    final StringTokenizer stringTokenizer = new StringTokenizer(line, ",");
                    for (int countTokens = stringTokenizer.countTokens(), i = 0; i < countTokens; ++i) {
                        final String nextToken = stringTokenizer.nextToken();
                        if (nextToken.endsWith("] },")) {
                            return;
                        }
                        final StringTokenizer stringTokenizer2 = new StringTokenizer(nextToken, " ");
                        this.orientationData.addElement(new Float(stringTokenizer2.nextToken()));
                        this.orientationData.addElement(new Float(stringTokenizer2.nextToken()));
                        this.orientationData.addElement(new Float(stringTokenizer2.nextToken()));
                        this.orientationData.addElement(new Float(stringTokenizer2.nextToken()));
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Steps forward one frame and wraps from the last frame to 0.
     */
    public void advance() {
        ++this.index;
        if (this.index >= this.posX.length) {
            this.index = 0;
        }
    }
    
    // Moves back and forth along the path; flags the step that crosses frame 960.
    public void stepBy(final int step) {
        // Example: at index 958 with step 3 and reversing true, 958 < 960 and 961 >= 960, so
        // wrapped becomes true; the next call clears it. Going down, 962 with step 3 reaches 959
        // and also sets it.
        if (this.reversing) {
            if (this.index < 960 && this.index + step >= 960) {
                this.wrapped = true;
            }
            else {
                this.wrapped = false;
            }
            this.index += step;
            // Overshooting the end clamps to the last frame and turns the direction down, so the
            // path plays back and forth.
            if (this.index >= this.posX.length) {
                this.index = this.posX.length - 1;
                this.reversing = false;
            }
        }
        else {
            if (this.index > 960 && this.index - step <= 960) {
                this.wrapped = true;
            }
            else {
                this.wrapped = false;
            }
            this.index -= step;
            if (this.index < 0) {
                this.index = 0;
                this.reversing = true;
            }
        }
    }
}
