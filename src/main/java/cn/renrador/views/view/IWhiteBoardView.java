/*
 * Declares what a whiteboard view offers its callers: whether writing, touch writing and touch
 * smoothing are on, its frame size helper, trail block identifiers, converting a device point into
 * a trail entity, saving trails, and reporting pen position and photo changes.
 */
package cn.renrador.views.view;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.views.utils.FrameSizeUtil;

import java.util.List;

public interface IWhiteBoardView {

    boolean isWrite();

    boolean isTouchWrite();

    boolean isTouchSmooth();

    FrameSizeUtil getFrameSizeObject();

    String getTrailBlock();

    List<String> getBlockList();

    TrailsEntity devicePointToTrails(DevicePoint point, int color, float width, float speed, int time);

    void saveTrailsEntity(TrailsEntity endEntity);

    void reportPenRouteStatus(boolean down, float x, float y);

    void reportPhotoChange();
}
