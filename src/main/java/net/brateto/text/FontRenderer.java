/*
 * Keeps one lazily built distance-field font with its mipmapped texture and shader. Callers set
 * the shader on a batch with applyShader, then draw; each draw turns the font scale into the
 * shader's smoothstep band. The static dispose frees all three and clears the instance, so the
 * next getInstance builds fresh ones. layoutText and getColor return reused objects that the next
 * call overwrites.
 */
package net.brateto.text;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

public final class FontRenderer
{
	private static FontRenderer instance;
	private Texture texture = null;
	private DistanceFieldShader shader;
	private BitmapFont font = null;
	GlyphLayout layout;
	public FontRenderer()
	{
		shader = new DistanceFieldShader();
		texture = new Texture(Gdx.files.internal("data/font/smooth.png"), true);
		font = new BitmapFont(Gdx.files.internal("data/font/smooth.fnt"), new TextureRegion(texture), false);
		// The texture was loaded with mipmaps (the true argument), which this mipmapped minifying
		// filter relies on.
		for (int i = 0; i < font.getRegions().size; i++)
			font.getRegion(i).getTexture().setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);
		layout = new GlyphLayout();
	}
	public static void dispose()
	{
		if (instance != null)
		{
			if (instance.texture != null) instance.texture.dispose();
			if (instance.font != null) instance.font.dispose();
			if (instance.shader != null) instance.shader.dispose();
			instance = null;
		}
		instance = null;
	}
	public static FontRenderer getInstance()
	{
		if (instance == null)
			instance = new FontRenderer();
		return instance;
	}
	public final void applyShader(Batch batch)
	{
		batch.setShader(shader);
	}
	public final void drawText(Batch batch, CharSequence text, float x, float y, float scale)
	{
		drawText(batch, text, x, y, scale, 0.125f);
	}
	public final void drawText(Batch batch, CharSequence text, float x, float y, float scale, float smoothness)
	{
		// Rescale the shader smoothing based on the new font size.
		font.getData().setScale(scale);
		// Smaller scales widen the band. Default smoothness 0.125 at scale 1 gives 0.0625, so the
		// edges are 0.4375 and 0.5625. At scale 0.1 the ratio 1.25 clamps to 1, so the edges
		// become 0 and 1.
		float smoothing = MathUtils.clamp(smoothness / scale, 0, 1) * .5f;
		float innerS = .5f - smoothing, outerS = .5f + smoothing;
		// Uniforms go to the program in use, so this shader must already be the active shader of a
		// begun batch.
		shader.setUniformf("u_lower", innerS);
		shader.setUniformf("u_upper", outerS);
		font.draw(batch, text, x, y + 0 * scale);
	}
	public final void drawCentered(Batch batch, CharSequence text, float centerX, float centerY, float scale)
	{
		GlyphLayout glyph = layoutText(text, scale);
		float height = glyph.height - 0 * scale;
		drawText(batch, text, centerX - glyph.width / 2f, centerY + height / 2f, scale);
	}
	public final GlyphLayout layoutText(CharSequence text, float scale)
	{
		font.getData().setScale(scale);
		layout.setText(font, text);
		layout.height = layout.height - 0 * scale;
		return layout;
	}
	Color color = new Color();
	public final Color getColor()
	{
		color.set(font.getColor());
		return color;
	}
	public final void setColor(Color color)
	{
		font.setColor(color);
	}
	public final void setAlpha(float alpha)
	{
		Color c = font.getColor();
		font.setColor(c.r, c.g, c.b, alpha);
	}
}
