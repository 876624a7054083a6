package com.dalrevan.FairyTaleCard13Lite;

/**
 * One entry of the renderer's sprite list: its screen position and motion, draw order, behaviour
 * and lifetime, and the animation script it draws.
 */
class Sprite2 {
   int screenX;
   int velocityY;
   int screenY;
   byte drawOrder;
   byte delayTicks;
   short behaviorFlags;
   short cropX;
   short landingY;
   int lifeTicks;
   ScriptState scriptState;
   int bitmapId;
}
