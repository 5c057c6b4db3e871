/*
 * Rewrites a two-element Bounds array in place to account for page rotation when the document
 * carries the rotate flag. The formula is chosen by the view rotation, then the file rotation,
 * then, with the mirror flag, the resource rotation. Offsets come from metrics, scale factors
 * apply only to the page size, and versionChecker supplies a replacement width and height in some
 * mirrored cases.
 */
package app.font;

import java.awt.Dimension;

import ji.awt.Bounds;
import ji.awt.Offset;
import ji.annotate.api.ServerVersionChecker;
import ji.document.DocumentFlags;

/**
 * Helper for converting layout bounds to rotated positioning.
 */
public class RotationLayout {

    public static int scaleFactor = 4;

    /**
     * Converts the layout bounds to rotated positioning when the document has the rotate flag set.
     * bounds[0] receives the rotated page size, bounds[1] the rotated layout bounds.
     */
    protected static void adjustForRotation(String fileName,
                                            Dimension offset,
                                            Offset metrics,
                                            ServerVersionChecker versionChecker,
                                            double factorX,
                                            double factorY,
                                            int fileRotation,
                                            int viewRotation,
                                            int resourceRotation,
                                            Bounds[] bounds){
        // Without the rotate flag, or with a view rotation other than 0, 90, 180 or 270, the
        // bounds are left untouched; when a branch runs, the array must hold at least two
        // elements.
        if (DocumentFlags.hasFlag(fileName,DocumentFlags.FLAG_ROTATE)) {

            // At 0 degrees only mirrored documents with resource rotation 270 or 180 change, and
            // then only the size, taken from versionChecker; bounds[0] is kept.
            if (viewRotation == 0){
                if (DocumentFlags.hasFlag(fileName,DocumentFlags.FLAG_MIRROR)){
                    if (resourceRotation==270)
                        bounds[1] = new Bounds(bounds[1].x, bounds[1].y, versionChecker.getWidth(), versionChecker.getHeight());
                    else if (resourceRotation==180)
                        bounds[1] = new Bounds(bounds[1].x, bounds[1].y, versionChecker.getWidth(), versionChecker.getHeight());
                }

            }

            //0 <> 90 degrees
            else if (viewRotation == 90) {

                //changing from 0 or 180
                if (fileRotation==0 || fileRotation==180 ){

                    // The page size swaps axes: width comes from offset.height*factorY and height
                    // from offset.width*factorX, truncated by the int cast. For example, an offset
                    // 800 wide and 600 high with factors 0.5 and 2.0 gives width 1200 and height
                    // 400.
                    bounds[0] = new Bounds(0, 0, (int)(offset.height*factorY), (int)(offset.width*factorX));

                    // From an upright or upside-down file the layout only shifts left by
                    // metrics.dy; mirrored documents also swap width and height for resource
                    // rotation 0 or 180, or otherwise take versionChecker's width and shift x by
                    // it.
                    if (DocumentFlags.hasFlag(fileName,DocumentFlags.FLAG_MIRROR)){
                        if (resourceRotation==0 || resourceRotation==180)
                            bounds[1] = new Bounds(bounds[1].x-metrics.dy, bounds[1].y, bounds[1].height, bounds[1].width);
                        else
                            bounds[1] = new Bounds(bounds[1].x-versionChecker.getWidth(), bounds[1].y, versionChecker.getWidth(), bounds[1].height);

                    } else
                        bounds[1] = new Bounds(bounds[1].x-metrics.dy, bounds[1].y, bounds[1].width, bounds[1].height);
                }//changing from 90, 270 or other
                else {
                    bounds[0] = new Bounds(0, 0, (int)(offset.height*factorY), (int)(offset.width*factorX));
                    // From 90, 270 or other file rotations, x and y swap and the new y is reduced
                    // by metrics.dx, so x 100, y 40 with dx 10 becomes x 40, y 90; mirrored 90 or
                    // 270 resources also swap width and height.
                    if (DocumentFlags.hasFlag(fileName,DocumentFlags.FLAG_MIRROR)){
                        if (resourceRotation==270 || resourceRotation==90)
                            bounds[1] = new Bounds(bounds[1].y, bounds[1].x-metrics.dx, bounds[1].height, bounds[1].width);
                        else
                            bounds[1] = new Bounds(bounds[1].y, bounds[1].x-metrics.dx, bounds[1].width, bounds[1].height);
                    }else
                        bounds[1] = new Bounds(bounds[1].y, bounds[1].x-metrics.dx, bounds[1].width, bounds[1].height);
                }


            }

            //0|90 <> 180 degrees
            else if (viewRotation == 180) {
                //case changing from 90 or 270
                if (fileRotation==90 || fileRotation==270){
                    // At 180 bounds[0] is not changed; from 90 or 270 only x shifts by metrics.dy.
                    // Otherwise x and y shift by dx and dy, and mirrored 90 or 270 resources
                    // instead shift x by versionChecker's width and y by dy, and swap width and
                    // height.
                    bounds[1] = new Bounds(bounds[1].x-metrics.dy, bounds[1].y, bounds[1].width, bounds[1].height);
                }
                //case from zero or 180
                else {
                    if (DocumentFlags.hasFlag(fileName,DocumentFlags.FLAG_MIRROR)){

                        if (resourceRotation==270 || resourceRotation==90)
                            bounds[1] = new Bounds(bounds[1].x-versionChecker.getWidth(), bounds[1].y-metrics.dy, bounds[1].height, bounds[1].width);
                        else
                            bounds[1] = new Bounds(bounds[1].x - metrics.dx, bounds[1].y - metrics.dy, bounds[1].width, bounds[1].height);

                    } else
                        bounds[1] = new Bounds(bounds[1].x - metrics.dx, bounds[1].y - metrics.dy, bounds[1].width, bounds[1].height);
                }
            }

            //270 <> 0|90|180
            else if (viewRotation == 270) {
                //case from 90 or 270
                if (fileRotation==90 || fileRotation==270){
                    // At 270 the page size swaps as at 90; from 90 or 270 the layout's y less
                    // metrics.dy becomes x and x becomes y, unless a mirrored 90 or 270 resource
                    // keeps its position and takes versionChecker's size.
                    bounds[0] = new Bounds(0, 0, (int)(offset.height*factorY), (int)(offset.width*factorX));

                      if (DocumentFlags.hasFlag(fileName,DocumentFlags.FLAG_MIRROR)){
                          if (resourceRotation==90 || resourceRotation==270){
                            bounds[1] = new Bounds(bounds[1].x, bounds[1].y, versionChecker.getWidth(), versionChecker.getHeight());
                        }
                          else
                            bounds[1] = new Bounds(bounds[1].y-metrics.dy, bounds[1].x, bounds[1].width, bounds[1].height);

                    } else
                        bounds[1] = new Bounds(bounds[1].y-metrics.dy, bounds[1].x, bounds[1].width, bounds[1].height);
                }
                //case from zero, 180 or other
                else {
                    // From 0, 180 or other rotations, non-mirrored layouts shift y by metrics.dx;
                    // mirrored ones keep their position and take versionChecker's size for
                    // resource 0 or 180, and otherwise stay as they are.
                    bounds[0] = new Bounds(0, 0, (int)(offset.height*factorY), (int)(offset.width*factorX));
                    if (DocumentFlags.hasFlag(fileName,DocumentFlags.FLAG_MIRROR)){
                        if (resourceRotation==180 || resourceRotation==0)
                            bounds[1] = new Bounds(bounds[1].x, bounds[1].y, versionChecker.getWidth(), versionChecker.getHeight());
                        else
                            bounds[1] = new Bounds(bounds[1].x, bounds[1].y, bounds[1].width, bounds[1].height);
                    } else
                        bounds[1] = new Bounds(bounds[1].x, bounds[1].y-metrics.dx, bounds[1].width, bounds[1].height);
                }
            }
        }

    }

}
