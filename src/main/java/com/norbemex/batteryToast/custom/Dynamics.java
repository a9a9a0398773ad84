package com.norbemex.batteryToast.custom;

/**
 * Spring model that eases a position toward a target; callers stamp every setter with the current
 * time so update measures the step from it.
 */
public class Dynamics {
    private float springiness;//스프링성
    private float damping;
    private float position;
    private long lastTime;
    private  float targetPosition;
    private float velocity;
    private static final float TOLERANCE = 0.01f;
    private static final int MILLIS = 1000;
    private static final int MAX_POSS_TIMESTEP = 50;//최대 시간 간격(ms)

    public Dynamics(float springiness,float dampingFraction) {
        this.springiness = springiness;

        // Damping scales with the square root of springiness, so a fraction of 1 is critical
        // damping; springiness 100 and fraction 0.5 give 2*0.5*10 = 10.
        damping=2*dampingFraction*(float) Math.sqrt(springiness);
    }
    public void setPosition(float position,long lastTime) {
        this.position = position;
        this.lastTime= lastTime;
    }
    public void setVelocity(float velocity,long lastTime) {
        this.velocity = velocity;
        this.lastTime= lastTime;
    }
    public void setTargetPosition(float targetPos,long lastTime) {
        this.targetPosition= targetPos;
        this.lastTime= lastTime;
    }

    public void update(long time) {
        // Gaps are capped at 50 ms, so a 200 ms pause advances only 0.05 s and one long step
        // cannot overshoot.
        float timestep = Math.min(time-this.lastTime,MAX_POSS_TIMESTEP)/ (float)MILLIS;
        float displacement = this.position -this.targetPosition;
        float spring = -this.springiness*displacement;
        float damper = -this.damping* this.velocity;
        float acceleration = spring + damper;
        // Velocity is updated before position, and position then uses the new velocity; swapping
        // the lines changes the integration.
        this.velocity += acceleration*timestep;
        this.position += this.velocity*timestep;
        this.lastTime= time;
    }
    public boolean isAtRest(){
        // At rest only when both speed and distance to target are under 0.01.
        boolean velocityOk=Math.abs(this.velocity)<TOLERANCE;
        boolean positionOk=Math.abs(this.targetPosition-this.position)<TOLERANCE;
        return velocityOk&&positionOk;
    }
    public  float getPosition(){
        return this.position;
    }
    public float getTargetPos(){
        return this.targetPosition;
    }
    public float getVelocity(){
        return this.velocity;
    }
}
