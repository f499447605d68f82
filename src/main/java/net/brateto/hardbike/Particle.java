/*
 * Fixed pool of up to 300 particles in a static array whose first count entries are live. spawn
 * reuses or creates the object at index count. updateAll moves each live particle under gravity
 * and linear drag and swaps expired ones past count, and drawAll renders them with optional
 * fading. clearAll resets only the counters, so pooled objects are reused by later spawns.
 */
package net.brateto.hardbike;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

final class Particle {
	
	public static float lastSpawnTime=0;
	static Particle [] pool=new Particle[300];
	static int count=0;
	boolean active;
	float size;
	float birthTime;
	TextureRegion region;
	Vector2 velocity=new Vector2(0,0);
	Vector2 position=new Vector2(0,0);
	float drag;
	private float alpha=1;
	public float gravity=-8f;
	float lifetime=.6f;
	public boolean fadeOut=false;
	
	
	private Particle(float drag, float birthTime, float size, float gravity, boolean fadeOut, Vector2 position, float velx, float vely, TextureRegion r, float lifetime,float alpha) {
		reset(drag, birthTime, size, gravity, fadeOut, position, velx, vely, r, lifetime,alpha);
	}

	private void reset(float drag, float birthTime, float size, float gravity, boolean fadeOut, Vector2 position, float velx, float vely, TextureRegion r, float lifetime,float alpha){
		active=true;
		this.drag=drag;
		this.birthTime=birthTime;
		this.size=size;
		this.position.set(position);
		this.velocity.set(velx, vely);
		// The region is cast to AtlasRegion, so any other TextureRegion throws a
		// ClassCastException.
		this.region=(AtlasRegion) r;
		this.gravity=gravity;
		this.fadeOut=fadeOut;
		this.lifetime=lifetime;
		this.alpha=alpha;
	}
	
	public static void clearAll(){
		count=0;
		lastSpawnTime=0;
	}
	
	static void updateAll(float delta){
		for(int j=0; j<count;j++){
			if(pool[j]!=null){
				float gravity=pool[j].gravity;
				Vector2 position=pool[j].position;
				Vector2 velocity=pool[j].velocity;
				// time is elapsedTime minus lifetime, so the test below removes a particle once
				// birthTime is earlier than that, that is, once its age exceeds lifetime.
				float time=GameScreen.elapsedTime-pool[j].lifetime;
					position.x+=velocity.x *delta;
					position.y+=velocity.y *delta;
					velocity.y+=gravity*delta;
					float drag=pool[j].drag;
				    // Drag moves each velocity component toward zero by drag*delta, but only when
				    // the component is at least that large, so its sign never flips. With drag 2
				    // and delta 0.5, a vx of 0.7 stays unchanged and a vx of 3 becomes 2.
				    if(Math.abs(velocity.x)>=drag*delta){
				    	if(velocity.x >0){
				    		velocity.x-=drag*delta;
				    	}else {
				    		velocity.x+=drag*delta;
				    	}
				    }
				    if(Math.abs(velocity.y)>=drag*delta){
				    	if(velocity.y >0){
				    		velocity.y-=drag*delta;
				    	}else {
				    		velocity.y+=drag*delta;
				    	}
				    }
					
					// A particle below y 0 or past its lifetime is swapped with the last live one
					// and count drops. j steps back so the swapped-in particle is still processed
					// this frame, and the method returns once count reaches 0.
					if (position.y<0 || pool[j].birthTime<time)
					{ 
						if(--count<=0) return;
						Particle tmp=pool[j];
						pool[j]=pool[count]; 
						pool[count]=tmp;
						j--; 
					} 
			}
		} 	
	}

	static void drawAll(Batch batch){
		if(count>0){
			// The batch color is copied so it can be restored after the per-particle alpha
			// changes.
			Color old=batch.getColor().cpy();
			for(int i=0; i<count;i++){
				 Particle p=pool[i];
				 float size=p.size;
				 // With fadeOut, alpha falls linearly from p.alpha to 0 over lifetime, so alpha 1,
				 // lifetime 0.6 and age 0.3 give 0.5. The batch's RGB is kept.
				 batch.setColor(old.r, old.g, old.b, (p.fadeOut)?p.alpha*(1-((GameScreen.elapsedTime-p.birthTime)/p.lifetime)):p.alpha);
				 batch.draw(p.region, p.position.x-size/2,p.position.y-size/2, size,size);
			}
			batch.setColor(old);
		}
	} 

	static void spawn(float drag,float birthTime, float size, float gravity, boolean fadeOut, Vector2 position, float velx, float vely, TextureRegion r, float lifetime ,float alpha) 
	{ 
		// When all 300 slots are live the spawn is dropped and lastSpawnTime is not updated.
		if(count<pool.length){
			lastSpawnTime=birthTime;
			Particle p=pool[count];
			if(p!=null){
				p.reset(drag,birthTime, size, gravity, fadeOut, position, velx, vely, r, lifetime,alpha);
			}else{
				pool[count]=new Particle(drag,birthTime, size, gravity, fadeOut, position, velx, vely, r, lifetime,alpha);
			}
			
			count++;
		}
	} 
}
