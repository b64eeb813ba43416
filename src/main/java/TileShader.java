/**
 * The masked shader for sprites and decals (texture types below 257): texel index 0 is a hole.
 */
final class TileShader extends SpriteShader {
	TileShader() {
		// Masked, so texels with index 0 leave the pixel underneath untouched.
		super(true);
	}
}
