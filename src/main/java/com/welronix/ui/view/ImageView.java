package com.welronix.ui.view;

import android.opengl.GLES20;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.gl.DoubleBufferedVBODestructionReference;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.ui.interfaces.Animatable;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Size;
import com.welronix.util.StringUtilities;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * View for drawing an {@link Image}. An image view can draw in several different ways:
 * 
 * <ul>
 * <li>{@link DrawMode#STRETCH STRETCH} - Stretches the image to fill the size
 * of the view.</li>
 * <li>{@link DrawMode#TILE TILE} - Tiles the image interior to fill the size of
 * the view.</li>
 * <li>{@link DrawMode#STRETCH_EDGES STRETCH_EDGES} - Stretches the image edges
 * and leaves out the interior.</li>
 * <li>{@link DrawMode#TILE_EDGES TILE_EDGES} - Tiles the image edges and
 * leaves out the interior.</li>
 * <li>{@link DrawMode#CROP CROP} - Draws the image in a single view and
 * ignores any portion that is not in the frame.</li>
 * <li>{@link DrawMode#STRETCH_KEEP_CENTER STRETCH_KEEP_CENTER} - Stretches the
 * image edges and keeps the center piece at its size.</li>
 * </ul>
 * 
 * <img src="{@docRoot}/com/welronix/ui/view/doc-files/ImageView-1.png">
 * 
 * 
 * <h3>Using ImageView with Resizable Images</h3>
 * 
 * In most UI systems, view images are scaled into a view with no special
 * treatment. Concrete's {@link ImageView} option provides a unique set of
 * options to give designers more control over
 * 
 * <p>
 * A designer can specify which components of the image can be "stretched" or
 * "tiled" in order to fill space in a view. This is particularly useful when
 * creating "3-slice" or "9-slice" images to be used to form the borders of a
 * resizeable panel.
 * 
 * <h3>Specifying Edge Insets with Resizable Images</h3>
 * 
 * By default, when an {@link ImageView} interprets an {@link Image}, it assumes
 * that the {@link Image} is a single image and should be drawn directly into
 * the view. This behavior is set with the <i>edge insets</i> property. This
 * property indicates the portions of the image are fixed and how the rest of
 * the image can be "stretched" or "tiled" to fill space inside of the view.
 * <p>
 * By default, all insets are <b>0</b> since no portion of the image needs to be
 * fixed.
 * <p>
 * An {@link ImageView} can specify a different set of {@link Insets} which can
 * be used to cut the {@link Image} into 9 pieces.
 * 
 * <p>
 * For example, the following image is a stretchable element that makes up part
 * of a window border, with insets that slice the image up.
 * 
 * <img src="{@docRoot}/com/welronix/ui/view/doc-files/ImageView-2.png">
 * 
 * <p>
 * The 4 corners of the {@link Image} are bounded by the {@link Insets}, and are
 * permanently fixed in the {@link Image}'s original shape. The other 4 insets'
 * sizes will vary in their iteration of drawing to fill the needs of a view's
 * size.
 * 
 * <p>
 * If a view containing the image were set to a square size of 100x100, the
 * resulting stretched image would look as follows:
 * 
 * <img src="{@docRoot}/com/welronix/ui/view/doc-files/ImageView-3.png">
 * 
 * <h3>Drawing an Image with STRETCH mode</h3>
 * 
 * In STRETCH mode, the insets are stretched to make up the needed size in order
 * to to fill the view.
 * 
 * @see Image
 * @see DrawMode
 */
public class ImageView extends View implements Director.ContextLostListener, Animatable {
	/**
	 * The way a node in an ImageView will be drawn.
	 * <p>
	 * An {@link ImageView} can draw an image in raw form, or with a series of
	 * different insets that can be cropped, stretched, and tiled.
	 * 
	 * 
	 * 
	 * @see ImageView
	 */
	public enum DrawMode {
		/**
		 * The {@link Image}'s edges should be stretched in both the horizontal
		 * and vertical directions as needed to fill in the view.
		 */
		STRETCH,
		/**
		 * The {@link Image}'s center is tiled to fill the view.
		 */
		TILE,
		/**
		 * The {@link Image}'s edges should be stretched in both the horizontal
		 * and vertical directions as needed to fill in the view. The
		 * {@link Image}'s center piece is not drawn.
		 * 
		 */
		STRETCH_EDGES,
		/**
		 * The {@link Image}'s edges are tiled as needed to fill in the view.
		 * The {@link Image}'s center piece is not drawn.
		 */
		TILE_EDGES,
		/**
		 * The {@link Image} should be cropped into a single draw of the image
		 * such that no part of the {@link Image} is drawn outside of the
		 * {@link View}'s size.
		 * 
		 * 
		 */
		CROP,
		/**
		 * The {@link Image} edges should be stretched, and the center should be
		 * in the center of the ImageView
		 */
		STRETCH_KEEP_CENTER
	}

	/**
	 * The buffer mode to use for arrays.
	 */
	public enum BufferMode {
		/**
		 * Picks unbuffered or single buffered drawing from the number of
		 * vertices and indices.
		 */
		AUTO,
		UNBUFFERED,
		SINGLE_BUFFERED,
		DOUBLE_BUFFERED
	}

	private DrawMode drawMode;
	private Image image;
	private int topBorder;
	private int leftBorder;
	private int bottomBorder;
	private int rightBorder;

	private int staticTopBorder;
	private int staticLeftBorder;
	private int staticBottomBorder;
	private int staticRightBorder;

	private int desiredWidth;
	private int desiredHeight;

	private float texCoordX0;
	private float texCoordX1;
	private float texCoordX2;
	private float texCoordX3;

	private float texCoordY0;
	private float texCoordY1;
	private float texCoordY2;
	private float texCoordY3;

	private float[] vertices;
	private FloatBuffer verticesBuffer;
	private short[] indices;
	private ShortBuffer indicesBuffer;

	private float setTopBorder, setLeftBorder, setBottomBorder, setRightBorder;

	private BufferMode bufferMode, actualBufferMode;
	private int vertexBuffer[] = {0,0}, indexBuffer[] = {0,0};
	private GLArray[] texArrays = { null, null}, arrays = { null, null};
	private int activeBuffer;

	private boolean coordinatesNeedReset;
	boolean vertexBuffersNeedsRecreate, bufferSizeChanged, resetLastFrame;

	private int indexCount;

	private int vertexCount;

	private static final byte SIZEOF_SHORT = 2;
	private static final byte SIZEOF_FLOAT = 4;

	protected ImageView(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * Creates and returns a new image view using the supplied image and draw
	 * mode.
	 * 
	 * @param image
	 *            The image that will be drawn into this {@link ImageView}.
	 * @param edgeInsets
	 *            The edge insets to be use with this image. Setting these
	 *            values to <b>0</b> (null) will result in the image never being
	 *            cut up.
	 * @param mode
	 *            The mode used for drawing the image.
	 */
	public ImageView(Image image, Insets edgeInsets, DrawMode mode) {
		commonInitialize(image, edgeInsets, mode);

	}

	public ImageView(Dictionary properties) {
		setupImageView(properties);
	}

	private void commonInitialize(Image image, Insets edgeInsets, DrawMode mode) {
		bufferMode = BufferMode.AUTO;
		actualBufferMode = BufferMode.UNBUFFERED;
		setInteractionEnabled(false);
		this.image = image;
		if (image != null) {
			setTexture(image.getTexture());
			setSize(image.getSize());
			coordinatesNeedReset = true;
			setHasContent(true);
		}
		drawMode = mode;
		setEdgeInsets(edgeInsets);
		setTextureArray(GLArray.DUMMY_ARRAY);
		// The vertex and texture array bits are turned off in active changes and set in the clobber mask, since
		// this view sets the texture array state itself.
		setActiveChanges(getActiveChanges() & ~(MASK_SET_VERTEX_ARRAY | MASK_SET_TEXTURE_ARRAY));
		setClobberMask(getClobberMask() | MASK_SET_VERTEX_ARRAY | MASK_SET_TEXTURE_ARRAY);
		Director.addContextLostListener(this);
		// This registers the buffer-name arrays for deletion when the view is collected. The
		// arrays are updated in place, so they must never be reassigned.
		new DoubleBufferedVBODestructionReference(this, indexBuffer, vertexBuffer);
	}

	/**
	 * Creates an empty image view.
	 * 
	 * @see #setImageName(String)
	 */
	public ImageView() {
		this((Image) null);
	}

	/**
	 * Creates a new image view using the image path specified. With the image
	 * draw mode set to {@link DrawMode#CROP CROP}.
	 * 
	 * @param imageName
	 *            The name of the image to be loaded in the image view. This is
	 *            passed directly to {@link Image#getImage(String)}.
	 */
	public ImageView(String imageName) {
		this(Image.getImage(imageName));
	}

	/**
	 * Creates and returns a new image view using the supplied image path and
	 * draw mode.
	 * 
	 * @param imageName
	 *            The name of the image to be loaded in the image view. This is
	 *            passed directly to {@link Image#getImage(String)}.
	 * @param edgeInsets
	 *            The edge insets to be use with this image. Setting these
	 *            values to <b>0</b> (null) will result in the image never being
	 *            cut up.
	 * @param mode
	 *            The mode used for drawing the image.
	 * @see #setImageName(String)
	 */
	public ImageView(String imageName, Insets edgeInsets, DrawMode mode) {
		this(Image.getImage(imageName), edgeInsets, mode);
	}

	/**
	 * Creates a new image view using the {@link Image} supplied. With the image
	 * draw mode set to {@link DrawMode#CROP CROP}.
	 * 
	 * @param image
	 *            The image instance to used in the {@link ImageView}.
	 */
	public ImageView(Image image) {
		this(image, null, DrawMode.CROP);
	}

	private void setupImageView(Dictionary properties) {
		if (properties != null) {
			commonInitialize(properties.getImage("image"), properties.getInsets("edgeInsets"), properties
					.getDrawMode("drawMode"));
		}
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		Size size = getSize();
		// Setup resets the size to the image size. The saved size is restored afterward.
		setupImageView(stateLoader);
		setSize(size);
		// bufferMode is saved as an ordinal, so reordering BufferMode would break saved states.
		setBufferMode(BufferMode.values()[stateLoader.getInt("bufferMode", bufferMode.ordinal())]);
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);
		stateSaver.putDrawMode("drawMode", drawMode);
		stateSaver.putImage("image", image);
		// The insets are saved as given, which may be fractions, not the resolved pixel values.
		stateSaver.putInsets("edgeInsets", setTopBorder, setLeftBorder, setBottomBorder, setRightBorder);
		stateSaver.putInt("bufferMode", bufferMode.ordinal());
	}


	/**
	 * Returns a new image view instance, constructed from the named style in
	 * the default layout properties.
	 * 
	 * @param style
	 *            The name of the style to use.
	 * @return The new image view.
	 */
	public static ImageView imageViewWithStyle(String style) {
		return new ImageView(Layout.getDefaultProperties().getChildDictionary(style, false));
	}

	/**
	 * Returns the {@link Image} that is being drawn into this image view.
	 * 
	 * @return Returns the image instance that display inside of this
	 *         {@link ImageView}.
	 */
	public Image getImage() {
		return image;
	}

	@Override
	public void setImage(Image newImage) {
		// Assigning the same image does nothing, so a change in texture content alone does not
		// rebuild the coordinates.
		if (newImage != image) {
			boolean oldHasContent = image != null;
			boolean hasContent = newImage != null;
			image = newImage;
			if (oldHasContent != hasContent) {
				setHasContent(hasContent);
			}
			setTexture(newImage == null ? null : newImage.getTexture());

			if (newImage != null) {
				// CROP views take on the image size and clear their insets.
				if (drawMode == DrawMode.CROP) {
					setSize(newImage.getSize());
					setEdgeInsets(null);
				} else {
					calculateActualInsets();
				}
				// Desired sizes are raised so they are never smaller than the combined borders.
				if (desiredWidth < leftBorder + rightBorder) {
					desiredWidth = leftBorder + rightBorder;
				}
				if (desiredHeight < topBorder + bottomBorder) {
					desiredHeight = topBorder + bottomBorder;
				}
				coordinatesNeedReset = true;
			} else {
				// With no image, render draws nothing, so no rebuild is needed.
				coordinatesNeedReset = false;
			}
		}
	}

	/**
	 * Sets the image inside of this view to be the image name or path passed
	 * in.
	 * <p>
	 * Note: This uses {@link Image#getImage(String)} in order to get the
	 * {@link Image} instance to be drawing. Thus, if the {@link Image} is null
	 * and edge insets were set, the edge insets will NOT be removed.
	 * 
	 * @param imageName
	 *            The name of the image to be loaded in the image view. This is
	 *            passed directly to {@link Image#getImage(String)}.
	 * 
	 * @see #setImage(Image)
	 * @see #setEdgeInsets(Insets)
	 */
	@Override
	public void setImageName(String imageName) {
		Image newImage = Image.getImage(imageName);
		setImage(newImage);
	}

	/**
	 * Gets the insets of the image that will separate the image into its
	 * separate pieces for drawing.
	 * <p>
	 * If insets is passed in it will be used for filling out the data and will
	 * not create a new {@link Insets} instance.
	 * 
	 * @param insets
	 *            An optional and will be the {@link Insets} instance that is
	 *            updated and returned. If null, a new instance will be returned
	 *            with the data contained in it.
	 * 
	 * @return The {@link Insets} used by this view's image, or the insets
	 *         instance passed in.
	 */
	public Insets getEdgeInsets(Insets insets) {
		if (insets == null) {
			insets = new Insets();
		}
		return insets.set(setTopBorder, setLeftBorder, setBottomBorder, setRightBorder);
	}

	/**
	 * Sets the edge insets used for drawing this view's image. These values are
	 * used to split the image into its 9-cut pieces.
	 * <p>
	 * These values can be:
	 * <ul>
	 * <li>1 or greater - This will result in the insets being the actual
	 * width of the top border, bottom border, left border, and right border.</li>
	 * <li>Less than 1 - The inset is that fraction of the image's width or
	 * height.</li>
	 * </ul>
	 * 
	 * @param edgeInsets
	 *            The inset values for splitting the image for drawing purposes.
	 *            If null, this will set all inset values to <b>0</b>.
	 */
	public void setEdgeInsets(Insets edgeInsets) {
		if (edgeInsets == null) {
			setEdgeInsets(0, 0, 0, 0);
		} else {
			setEdgeInsets(edgeInsets.top, edgeInsets.left, edgeInsets.bottom, edgeInsets.right);
		}
	}

	/**
	 * Sets the edge insets used for drawing this view's image. These values are
	 * used to split the image into its 9-cut pieces.
	 * <p>
	 * These values can be:
	 * <ul>
	 * <li>1 or greater - This will result in the insets being the actual
	 * width of the top border, bottom border, left border, and right border.</li>
	 * <li>Less than 1 - The inset is that fraction of the image's width or
	 * height.</li>
	 * </ul>
	 * 
	 * @param topBorder
	 *            The top border inset. This will represent the size of the
	 *            top-side of the image being cut up. Use a value less than
	 *            <b>1</b> to make this a multiple of the image itself.
	 * @param leftBorder
	 *            The left border inset. This will represent the size of the
	 *            left-side of the image being cut up. Use a value less than
	 *            <b>1</b> to make this a multiple of the image itself.
	 * @param bottomBorder
	 *            The bottom border inset. This will represent the size of the
	 *            bottom-side of the image being cut up. Use a value less than
	 *            <b>1</b> to make this a multiple of the image itself.
	 * @param rightBorder
	 *            The right border inset. This will represent the size of the
	 *            right-side of the image being cut up. Use a value less than
	 *            <b>1</b> to make this a multiple of the image itself.
	 */
	public void setEdgeInsets(float topBorder, float leftBorder, float bottomBorder, float rightBorder) {
		if (this.setLeftBorder != leftBorder || this.setRightBorder != rightBorder || this.setTopBorder != topBorder
				|| this.setBottomBorder != bottomBorder) {
			this.setTopBorder = topBorder;
			this.setLeftBorder = leftBorder;
			this.setBottomBorder = bottomBorder;
			this.setRightBorder = rightBorder;
			calculateActualInsets();
			coordinatesNeedReset = true;
		}
	}

	private void calculateActualInsets() {
		if (image != null) {
			// An inset of 1 or more is taken as pixels, and below 1 as a fraction of the image
			// size. For example, 0.25 on an image 40 high gives 10.
			staticTopBorder = (int) (setTopBorder >= 1 ? setTopBorder : setTopBorder * image.getHeight());
			staticLeftBorder = (int) (setLeftBorder >= 1 ? setLeftBorder : setLeftBorder * image.getWidth());
			staticBottomBorder = (int) (setBottomBorder >= 1 ? setBottomBorder : setBottomBorder * image.getHeight());
			staticRightBorder = (int) (setRightBorder >= 1 ? setRightBorder : setRightBorder * image.getWidth());

			// Borders that would cover the whole width are scaled down to leave at least one
			// interior pixel. For example, 30+30 on a 50 wide image gives mult 49/60, so each
			// becomes 24.
			if (staticLeftBorder + staticRightBorder >= image.getWidth()) {
				float mult = (image.getWidth() - 1) / (float) (staticLeftBorder + staticRightBorder);
				staticLeftBorder *= mult;
				staticRightBorder *= mult;
			}

			if (staticTopBorder + staticBottomBorder >= image.getHeight()) {
				float mult = (image.getHeight() - 1) / (float) (staticTopBorder + staticBottomBorder);
				staticTopBorder *= mult;
				staticBottomBorder *= mult;
			}

			// In STRETCH_KEEP_CENTER the center keeps its image size, and the view space left over
			// is split between the borders in the ratio of the static borders. For example, static
			// 10/30 on an 80 wide image with a 200 wide view: center 40, leftover 160, so left 40
			// and right 120.
			if (drawMode == DrawMode.STRETCH_KEEP_CENTER) {
				if (staticLeftBorder + staticRightBorder == 0) {
					leftBorder = rightBorder = 0;
				} else {
					int centerWidth = image.getWidth() - (staticLeftBorder + staticRightBorder);
					float leftPercent = (float) (staticLeftBorder) / (staticLeftBorder + staticRightBorder);
					int totalBorderWidth = (desiredWidth - centerWidth);
					leftBorder = (int) (leftPercent * totalBorderWidth);
					rightBorder = totalBorderWidth - leftBorder;
				}
				if (staticTopBorder + staticBottomBorder == 0) {
					topBorder = bottomBorder = 0;
				} else {
					int centerHeight = image.getHeight() - (staticTopBorder + staticBottomBorder);
					float topPercent = (float) (staticTopBorder) / (staticTopBorder + staticBottomBorder);
					int totalBorderHeight = (desiredHeight - centerHeight);
					topBorder = (int) (topPercent * totalBorderHeight);
					bottomBorder = totalBorderHeight - topBorder;
				}
			} else {
				leftBorder = staticLeftBorder;
				rightBorder = staticRightBorder;
				topBorder = staticTopBorder;
				bottomBorder = staticBottomBorder;
			}

		}
	}

	@Override
	public void setPositionAndSize(float left, float top, float width, float height) {
		super.setPositionAndSize(left, top, width, height);
		// Sizes are stored truncated to int. In modes other than keep-center, desired sizes are
		// held at least as big as the combined borders, so the interior never goes negative.
		if (desiredWidth != (int) width || desiredHeight != (int) height) {
			desiredWidth = (int) width;
			desiredHeight = (int) height;
			if (drawMode == DrawMode.STRETCH_KEEP_CENTER) {
				calculateActualInsets();
			} else {
				if (desiredWidth < leftBorder + rightBorder) {
					desiredWidth = leftBorder + rightBorder;
				}
				if (desiredHeight < topBorder + bottomBorder) {
					desiredHeight = topBorder + bottomBorder;
				}
			}
			coordinatesNeedReset = true;
		}
	}

	private void setActualBufferMode(BufferMode newBufferMode) {
		if (this.actualBufferMode != newBufferMode) {
			// The cached GLArrays refer to the old storage and must be rebuilt for the new mode.
			arrays[1] = arrays[0] = texArrays[1] = texArrays[0] = null;
			actualBufferMode = newBufferMode;
			vertexBuffersNeedsRecreate = true;
			// The element array buffer bits mark whether this view changes shared array state that others must
			// restore. Unbuffered drawing uses client arrays, while buffered drawing binds VBOs.
			if (actualBufferMode == BufferMode.UNBUFFERED) {
				setClobberMask(getClobberMask() & ~MASK_SET_ELEMENT_ARRAY_BUFFER);
				setActiveChanges(getActiveChanges() | MASK_SET_ELEMENT_ARRAY_BUFFER);
			} else {
				setClobberMask(getClobberMask() | MASK_SET_ELEMENT_ARRAY_BUFFER);
				setActiveChanges(getActiveChanges() & ~MASK_SET_ELEMENT_ARRAY_BUFFER);
			}
		}
	}

	/**
	 * Gets the buffer mode used by this image view. This can either be set as
	 * {@link BufferMode#AUTO AUTO}, in which the image view will decide the
	 * best mode on its own, or it can be any of the static modes defined in
	 * {@link BufferMode}
	 * 
	 * @return the current {@link BufferMode} being used.
	 * 
	 * @see BufferMode
	 * @see #setBufferMode(BufferMode)
	 */
	public BufferMode getBufferMode() {
		return bufferMode;
	}

	/**
	 * Sets the buffer mode to be used. If the mode is set as
	 * {@link BufferMode#AUTO AUTO} then the image view will automatically pick
	 * the best choice.
	 * 
	 * @param mode
	 *            The {@link BufferMode} to be used.
	 * 
	 * @see BufferMode
	 * @see #getBufferMode()
	 */
	public void setBufferMode(BufferMode mode) {
		if (mode != bufferMode) {
			bufferMode = mode;

			if (mode == BufferMode.AUTO) {
				// The threshold of 200 combined vertices and indices decides when AUTO switches to
				// a VBO. The same rule is repeated at the end of resetCoordinates.
				if (indexCount + vertexCount >= 200) {
					setActualBufferMode(BufferMode.SINGLE_BUFFERED);
				} else {
					setActualBufferMode(BufferMode.UNBUFFERED);
				}
			} else {
				setActualBufferMode(mode);
			}
		}
	}

	private void ensureVertexCapacity(int vertices) {
		// Storage only grows and is never shrunk. When it grows, a new direct native-order buffer
		// is made and the cached arrays are dropped, because they refer to the old buffer.
		if (this.vertices == null || vertices * 4 > this.vertices.length) {
			this.vertices = new float[vertices * 4];
			this.verticesBuffer = ByteBuffer.allocateDirect(this.vertices.length * SIZEOF_FLOAT).order(
					ByteOrder.nativeOrder()).asFloatBuffer();
			arrays[1] = arrays[0] = texArrays[1] = texArrays[0] = null;
			bufferSizeChanged = true;
		}
	}

	private void ensureIndexCapacity() {
		// The index array is sized exactly to indexCount when it grows. Later smaller counts reuse
		// the larger array, and drawing uses only indexCount entries.
		if (indices == null || indexCount > indices.length) {
			indices = new short[indexCount];
			indicesBuffer = ByteBuffer.allocateDirect(indexCount * SIZEOF_SHORT).order(ByteOrder.nativeOrder())
					.asShortBuffer();
			bufferSizeChanged = true;
		}
	}

	/**
	 * Returns the draw mode used by this image view.
	 * 
	 * @return the {@link DrawMode} used by this image view.
	 * 
	 * @see DrawMode
	 * @see #setDrawMode(DrawMode)
	 */
	public DrawMode getDrawMode() {
		return drawMode;
	}

	/**
	 * Sets the draw mode to be used when drawing the given image.
	 * 
	 * @param drawMode
	 *            the draw mode to be used.
	 * 
	 * @see DrawMode
	 * @see #getDrawMode()
	 */
	public void setDrawMode(DrawMode drawMode) {
		if (drawMode != this.drawMode) {
			// A null draw mode falls back to STRETCH.
			if(drawMode == null) {
				drawMode = DrawMode.STRETCH;
			}
			// Only changes into or out of STRETCH_KEEP_CENTER alter the actual borders, because
			// only that mode derives them from the view size.
			boolean needsUpdate = drawMode == DrawMode.STRETCH_KEEP_CENTER || this.drawMode == DrawMode.STRETCH_KEEP_CENTER;
			this.drawMode = drawMode;
			coordinatesNeedReset = true;
			if (needsUpdate) {
				calculateActualInsets();
			}
		}
	}

	private void resetCoordinates() {
		float textureWidth = getTexture().getWidth();
		float textureHeight = getTexture().getHeight();
		// With an empty texture nothing is drawn. A zero indexCount makes doRender return early.
		if (textureWidth == 0 || textureHeight == 0) {
			vertexCount = 0;
			indexCount = 0;
			ensureVertexCapacity(0);
			ensureIndexCapacity();
			return;
		}
		// The four u and v values mark the image's outer edges and inset lines inside the texture
		// atlas, normalized by the texture size.
		texCoordX0 = image.getX() / textureWidth;
		texCoordX1 = (image.getX() + staticLeftBorder) / textureWidth;
		texCoordX2 = (image.getX() + image.getWidth() - staticRightBorder) / textureWidth;
		texCoordX3 = (image.getX() + image.getWidth()) / textureWidth;

		texCoordY0 = image.getY() / textureHeight;
		texCoordY1 = (image.getY() + staticTopBorder) / textureHeight;
		texCoordY2 = (image.getY() + image.getHeight() - staticBottomBorder) / textureHeight;
		texCoordY3 = (image.getY() + image.getHeight()) / textureHeight;

		if (drawMode == DrawMode.STRETCH || drawMode == DrawMode.STRETCH_EDGES || drawMode == DrawMode.STRETCH_KEEP_CENTER) {
			// Rows and columns are added only for nonzero static borders, giving a grid of up to
			// 4x4 vertices and up to 9 quads.
			int vertexRowCount = 2 + (staticTopBorder == 0 ? 0 : 1) + (staticBottomBorder == 0 ? 0 : 1);
			int vertexColumnCount = 2 + (staticLeftBorder == 0 ? 0 : 1) + (staticRightBorder == 0 ? 0 : 1);

			vertexCount = vertexRowCount * vertexColumnCount;

			ensureVertexCapacity(vertexCount);

			boolean stretchEdges = drawMode == DrawMode.STRETCH_EDGES;

			computeVertexRow(0, texCoordY0, 0, vertexColumnCount, 0, vertexColumnCount, 0, 1, false);
			int row = 1;
			if (topBorder != 0) {
				computeVertexRow(topBorder, texCoordY1, row, vertexColumnCount, 0, vertexColumnCount, 0, 1, false);
				row++;
			}
			if (bottomBorder != 0) {
				computeVertexRow(desiredHeight - bottomBorder, texCoordY2, row, vertexColumnCount, 0, vertexColumnCount, 0, 1, false);
				row++;
			}
			computeVertexRow(desiredHeight, texCoordY3, row, vertexColumnCount, 0, vertexColumnCount, 0, 1, false);

			// STRETCH_EDGES leaves out the center rectangle
			int polyCount = (vertexRowCount - 1) * (vertexColumnCount - 1);
			// STRETCH_EDGES drops just the center quad, which is 6 indices.
			if (stretchEdges)
				indexCount = (polyCount - 1) * 6;
			else
				indexCount = polyCount * 6;

			ensureIndexCapacity();

			// stretchedRow is the index row holding the center quad. It is 0 when there is no top
			// border.
			int stretchedRow = 1 - (topBorder == 0 ? 1 : 0);
			int stretchedIndexRow = 0;

			for (int j = 0; j < vertexRowCount - 1; j++) {
				computeIndexRow(stretchedIndexRow, j, vertexColumnCount, j > stretchedRow && stretchEdges ? 1 : 0, vertexColumnCount, j == stretchedRow && stretchEdges, false, false);
				stretchedIndexRow += vertexColumnCount;
			}
		} else if (drawMode == DrawMode.TILE || drawMode == DrawMode.TILE_EDGES) {
			boolean tileEdges = drawMode == DrawMode.TILE_EDGES;
			// rowHeight is the image height minus the borders, and it must be nonzero, since it
			// is used as a divisor.
			int rowHeight = image.getHeight() - topBorder - bottomBorder;
			// middleRows is the number of whole tiles that fit in the interior height, rounded up
			// and with an exact single fit subtracted. Each tile boundary adds two vertex rows.
			int middleRows = Math.max(
				(desiredHeight - topBorder - bottomBorder + rowHeight - 1) / rowHeight - 
				(desiredHeight - topBorder - bottomBorder == rowHeight ? 1 : 0),
			0);
			int tileHeightFirstRow = ((topBorder == 0) ? 0 : 1) + 2;
			int vertexRowCount = tileHeightFirstRow 
				+ middleRows * 2 
				+ ((bottomBorder == 0) ? 0 : 1) 
				+ (((desiredHeight - topBorder - bottomBorder) % rowHeight != 0) ? 1 : 0);
			
			int columnWidth = image.getWidth() - leftBorder - rightBorder;
			int middleColumns = Math.max((desiredWidth - leftBorder - rightBorder + columnWidth - 1) / columnWidth
					- (desiredWidth - leftBorder - rightBorder == columnWidth ? 1 : 0) - 1, 0);
			
			int tileWidthFirstColumn = ((leftBorder == 0) ? 0 : 1) + 2;
			int vertexColumnCount = tileWidthFirstColumn 
				+ middleColumns * 2 
				+ ((rightBorder == 0) ? 0 : 1) 
				+ (((desiredWidth - leftBorder - rightBorder) % columnWidth != 0) ? 1 : 0);
			
			int vertexColumnsEdge = (rightBorder == 0 ? 0 : 2) + (leftBorder == 0 ? 0 : 2);
			// With TILE_EDGES, the interior rows hold only the left and right edge vertices, so
			// they are stored shorter.
			int tiledRows = tileEdges ? vertexRowCount - (topBorder == 0 ? 0 : 2) - (bottomBorder == 0 ? 0 : 2) : 0;
			
			// rows that only hold edge columns are shorter than full rows
			vertexCount = (vertexRowCount - tiledRows) * vertexColumnCount
					+ tiledRows * vertexColumnsEdge;

			ensureVertexCapacity(vertexCount);

			computeVertexRow(0, texCoordY0, 0, vertexColumnCount, 0, vertexColumnsEdge, middleColumns, columnWidth, topBorder == 0 && tileEdges);
			int tiledRowStart = tileEdges && topBorder == 0 ? 1 : 0;
			int row = 1;
			if (topBorder != 0) {
				computeVertexRow(topBorder, texCoordY1, row, vertexColumnCount, tiledRowStart, vertexColumnsEdge, middleColumns, columnWidth, false);
				row++;
			}
			for (int i = 0; i < middleRows; i++) {
				computeVertexRow(topBorder + rowHeight * i, texCoordY2, row + i * 2, vertexColumnCount, tiledRowStart, vertexColumnsEdge, middleColumns, columnWidth, tileEdges);
				if (tileEdges) tiledRowStart++;
				computeVertexRow(topBorder + rowHeight * i, texCoordY1, row + i * 2 + 1, vertexColumnCount, tiledRowStart, vertexColumnsEdge, middleColumns, columnWidth, tileEdges);
				if (tileEdges) tiledRowStart++;
			}
			row += middleRows * 2;
			if ((desiredHeight - topBorder - bottomBorder) % rowHeight != 0) {
				// The last partial tile row stops its v coordinate at the leftover height. For
				// example, an interior height of 50 with rowHeight 20 leaves 10 into the tile.
				computeVertexRow(desiredHeight - bottomBorder, (float)((desiredHeight - topBorder - bottomBorder) % rowHeight + image.getY() + topBorder) / textureHeight, row, vertexColumnCount, tiledRowStart, vertexColumnsEdge, middleColumns, columnWidth, tileEdges);
				row++;
				if(tileEdges) tiledRowStart++;
			}
			if (bottomBorder != 0) {
				computeVertexRow(desiredHeight - bottomBorder, texCoordY2, row, vertexColumnCount, tiledRowStart, vertexColumnsEdge, middleColumns, columnWidth, false);
				row++;
			}
			computeVertexRow(desiredHeight, texCoordY3, row, vertexColumnCount, tiledRowStart, vertexColumnsEdge, middleColumns, columnWidth, bottomBorder == 0 && tileEdges);

			int middleRowCount = middleRows + (((desiredHeight - topBorder - bottomBorder) % rowHeight != 0) ? 1 : 0);
			// lastEdgeEntry counts the index rows in the interior loop. If there is no partial
			// row, one extra loop pass covers the final whole tile.
			int lastEdgeEntry = middleRows + (middleRows == middleRowCount ? 1 : 0);
			int polyCount = (leftBorder != 0 ? 1 : 0) + (rightBorder != 0 ? 1 : 0) + 1 + middleColumns;
			int edgePolyCount = (leftBorder != 0 ? 1 : 0) + (rightBorder != 0 ? 1 : 0);
			polyCount *= vertexRowCount - (tileEdges ? tiledRows : middleRowCount) - ((tileEdges && topBorder == 0 && bottomBorder == 0) ? 0 : 1) - ((tileEdges && topBorder != 0 && bottomBorder != 0) ? 1 : 0);
			indexCount = ((tileEdges ? Math.max(lastEdgeEntry, middleRowCount) : 0) * edgePolyCount + polyCount) * 6;

			ensureIndexCapacity();
			int indexOffset = 0;
			tiledRows = 0;
			row = 0;
			if (topBorder != 0) {
				computeIndexRow(0, 0, vertexColumnCount, 0, vertexColumnsEdge, topBorder == 0 && tileEdges, false, lastEdgeEntry > 0);
				row++;
				indexOffset += vertexColumnCount;
			}
			for (int i = 0; i < lastEdgeEntry; i++) {
				boolean edgeColumns = tileEdges && (i > 0 || topBorder == 0);
				computeIndexRow(indexOffset, row, vertexColumnCount, tiledRows, vertexColumnsEdge, tileEdges, edgeColumns, i + 1 != lastEdgeEntry ||lastEdgeEntry == middleRows);
				indexOffset += edgeColumns ? vertexColumnsEdge : vertexColumnCount;
				if(tileEdges) {
					tiledRows ++;
					indexOffset += vertexColumnsEdge;
				} else {
					indexOffset += vertexColumnCount;
				}
				row++;
			}
			// Without a trailing whole tile, the last loop step overshot by one row, so the offset
			// is pulled back.
			if (lastEdgeEntry != middleRows) {
				indexOffset -= tileEdges ? vertexColumnsEdge : vertexColumnCount;
			} else {
				boolean edgeColumns = tileEdges && lastEdgeEntry > 0;
				computeIndexRow(indexOffset, row, vertexColumnCount, tiledRows, vertexColumnsEdge, tileEdges, edgeColumns, true);
				indexOffset += edgeColumns ? vertexColumnsEdge : vertexColumnCount;
				if(tileEdges) {
					tiledRows ++;
					indexOffset += vertexColumnsEdge;
					row++;
				} else {
					indexOffset += vertexColumnCount;
					row++;
				}
			}
			if (bottomBorder != 0) {
				computeIndexRow(indexOffset, row, vertexColumnCount, tiledRows, vertexColumnsEdge, false, false, false);
			}
		} else {
			// a single quad covering the part of the image between the borders
			ensureVertexCapacity(4);
			indexCount = 6;
			ensureIndexCapacity();
			vertices[0] = leftBorder;
			vertices[1] = topBorder;
			vertices[2] = texCoordX1;
			vertices[3] = texCoordY1;
			vertices[4] = leftBorder;
			// CROP uses the image's own size, not the view size. Its size was set from the image
			// when the image was assigned.
			vertices[5] = image.getHeight() - bottomBorder;
			vertices[6] = texCoordX1;
			vertices[7] = texCoordY2;
			vertices[8] = image.getWidth() - rightBorder;
			vertices[9] = topBorder;
			vertices[10] = texCoordX2;
			vertices[11] = texCoordY1;
			vertices[12] = image.getWidth() - rightBorder;
			vertices[13] = image.getHeight() - bottomBorder;
			vertices[14] = texCoordX2;
			vertices[15] = texCoordY2;
			indices[0] = 0;
			indices[1] = 1;
			indices[2] = 2;
			indices[3] = 2;
			indices[4] = 1;
			indices[5] = 3;
		}

		if (bufferMode == BufferMode.AUTO) {
			if (indexCount + vertexCount >= 200) {
				setActualBufferMode(BufferMode.SINGLE_BUFFERED);
			} else {
				setActualBufferMode(BufferMode.UNBUFFERED);
			}
		}
		coordinatesNeedReset = false;

	}

	private void computeVertexRow(float vertY, float textY, int row, int vc, int start, int ve, int middleVertices, int totalSpace, boolean tileRow) {
		// Vertex data starts at v: earlier full rows hold vc vertices each, and the start
		// edge-only rows hold ve each. Each vertex is 4 floats. For example, row 5 with start 2,
		// vc 8 and ve 4 gives ((3*8)+2*4)*4 = 128.
		int v = ((row - start) * vc + start * ve) * 4;
		// Edge-only rows (tileRow) skip the outer left vertex when there is no left border,
		// because there is no left column to draw.
		if (leftBorder != 0 || !tileRow) {
			vertices[v + 0] = 0;
			vertices[v + 1] = vertY;
			vertices[v + 2] = texCoordX0;
			vertices[v + 3] = textY;
			v += 4;
		}
		if (leftBorder != 0) {
			vertices[v + 0] = leftBorder;
			vertices[v + 1] = vertY;
			vertices[v + 2] = texCoordX1;
			vertices[v + 3] = textY;
			v += 4;
		}
		// The tiled interior vertices are written only for full rows. Each tile boundary gets two
		// vertices at the same x, one ending at texCoordX2 and one restarting at texCoordX1, so
		// the texture repeats instead of stretching.
		if (!tileRow) {
			for (int i = 0; i < middleVertices; i++) {
				vertices[v + 0] = leftBorder + (i + 1) * totalSpace;
				vertices[v + 1] = vertY;
				vertices[v + 2] = texCoordX2;
				vertices[v + 3] = textY;
				v += 4;
				vertices[v + 0] = leftBorder + (i + 1) * totalSpace;
				vertices[v + 1] = vertY;
				vertices[v + 2] = texCoordX1;
				vertices[v + 3] = textY;
				v += 4;
			}
			// A partial last tile needs one extra vertex whose u coordinate stops part way into
			// the interior. For example, an interior width of 50 with tiles of 20 leaves 10, so u
			// is (10 + image x + leftBorder) / texture width.
			if ((desiredWidth - leftBorder - rightBorder) % totalSpace != 0) {
				vertices[v + 0] = desiredWidth - rightBorder;
				vertices[v + 1] = vertY;
				vertices[v + 2] = (float) ((desiredWidth - leftBorder - rightBorder) % totalSpace + image.getX() + leftBorder)
						/ getTexture().getWidth();
				vertices[v + 3] = textY;
				v += 4;
			}
		}
		if (rightBorder != 0) {
			vertices[v + 0] = desiredWidth - rightBorder;
			vertices[v + 1] = vertY;
			vertices[v + 2] = texCoordX2;
			vertices[v + 3] = textY;
			v += 4;
		}
		if (rightBorder != 0 || !tileRow) {
			vertices[v + 0] = desiredWidth;
			vertices[v + 1] = vertY;
			vertices[v + 2] = texCoordX3;
			vertices[v + 3] = textY;
		}

	}

	private void computeIndexRow(int vert, int row, int num, int tiled, int columnsEdge, boolean tileRow, boolean edgeColumns, boolean lastRow) {
		int edgeDepth = (leftBorder != 0 ? 1 : 0) + (rightBorder != 0 ? 1 : 0);
		// Index rows before `tiled` are full rows, holding ((num - edgeDepth) / 2 + edgeDepth)
		// quads. Tiled rows hold only the edgeDepth edge quads. Each quad uses 6 indices.
		int indexOffset = (((num - edgeDepth) / 2 + edgeDepth) * (row - tiled) + tiled * edgeDepth) * 6;
		int rowWidth = tileRow && edgeColumns ? columnsEdge:num;
		if (leftBorder != 0) {
			makeRectIndices(rowWidth, vert, indexOffset);
			indexOffset += 6;
			vert++;
		}
		if (!tileRow) {
			// Interior columns come in pairs (tile start and tile end), so each quad advances vert
			// by 2. An odd remainder comes from the single partial-tile vertex, so vert steps back
			// by one to land on it.
			num = num - 1 - edgeDepth;
			for (int i = 0; i < num; i += 2) {
				makeRectIndices(rowWidth, vert, indexOffset);
				indexOffset += 6;
				vert += 2;
			}
			if (num % 2 == 1) {
				vert--;
			}
		} else {
			if(!edgeColumns) {
				vert += num - 1 - edgeDepth;
			} else if(leftBorder != 0) {
				vert ++;
			}
			// In edge-only rows the vertex on the next row sits columnsEdge ahead, except when the
			// next row is a full row, which is num ahead.
			rowWidth = tileRow && !lastRow ? num : columnsEdge;
		}
		if (rightBorder != 0) {
			makeRectIndices(rowWidth, vert, indexOffset);
		}
	}

	/**
	 * Two triangles (start, below, right) and (right, below, below-right), sharing the diagonal.
	 * rowLength is the vertex count between this row and the next, which differs between full and
	 * edge-only rows.
	 */
	private void makeRectIndices(int rowLength, int start, int offset) {
		indices[offset] = (short) (start);
		indices[offset + 1] = (short) (start + rowLength);
		indices[offset + 2] = (short) (start + 1);
		indices[offset + 3] = indices[offset + 2];
		indices[offset + 4] = indices[offset + 1];
		indices[offset + 5] = (short) (start + 1 + rowLength);
	}

	@Override
	public boolean getHasContent() {
		return image != null;
	}

	@Override
	public void contextLost() {
		// Buffer names from a lost context are invalid and are zeroed without deleting. Buffered
		// modes must then regenerate them.
		indexBuffer[0] = indexBuffer[1] = vertexBuffer[0] = vertexBuffer[1] = 0;
		if(actualBufferMode != BufferMode.UNBUFFERED) vertexBuffersNeedsRecreate = true;
	}

	private void recreateVertexBuffers() {
		// A nonzero name means buffers from the current context exist and must be deleted before
		// new ones are made.
		if(indexBuffer[0] != 0) {
			int[] buffersToDelete = { indexBuffer[0], indexBuffer[1], vertexBuffer[0], vertexBuffer[1]};
			GLBridge.gl.glDeleteBuffers(4, buffersToDelete, 0);
			indexBuffer[0] = indexBuffer[1] = vertexBuffer[0] = vertexBuffer[1] = 0;
		}
		activeBuffer = 0;
		arrays[1] = arrays[0] = texArrays[1] = texArrays[0] = null;
		int numBuffers = actualBufferMode == BufferMode.SINGLE_BUFFERED?1:(actualBufferMode == BufferMode.DOUBLE_BUFFERED?2:0);
		if(numBuffers > 0) {
			GLBridge.gl.glGenBuffers(numBuffers, vertexBuffer, 0);
			GLBridge.gl.glGenBuffers(numBuffers, indexBuffer, 0);
		}
		vertexBuffersNeedsRecreate = false;
		// New buffers have no storage, so the next upload must use glBufferData.
		bufferSizeChanged = true;
	}

	@Override
	public void render() {
		if (getHasContent()) {
			boolean sendData = false;
			// Coordinates are rebuilt before the buffer check, because the rebuild may change the
			// AUTO buffer mode and request new buffers.
			if (coordinatesNeedReset) {
				resetCoordinates();
				((Buffer) indicesBuffer.put(indices)).rewind();
				((Buffer) verticesBuffer.put(vertices)).rewind();
				sendData = true;
			}
			if (vertexBuffersNeedsRecreate) {
				recreateVertexBuffers();
				sendData = true;
			}
			if(actualBufferMode != BufferMode.UNBUFFERED) {
				GLBridge.gl.glBindBuffer(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[activeBuffer]);
				GLBridge.gl.glBindBuffer(GLBridge.GL_ARRAY_BUFFER, vertexBuffer[activeBuffer]);
				if(sendData || resetLastFrame) {
					// In double-buffered mode a change is uploaded to both buffers over two
					// frames, so the other buffer gets the same data on the next frame.
					resetLastFrame = sendData && actualBufferMode == BufferMode.DOUBLE_BUFFERED;
					((Buffer) indicesBuffer).rewind();
					((Buffer) verticesBuffer).rewind();
					// A size change, or newly created buffers, needs glBufferData to reallocate.
					// In double-buffered mode both buffers are filled at once and then the active
					// buffer is rebound, so the follow-up upload in resetLastFrame is not needed.
					if(bufferSizeChanged) {
						resetLastFrame = false;
						if(actualBufferMode == BufferMode.SINGLE_BUFFERED) {
							GLBridge.gl.glBufferData(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indicesBuffer.capacity() * SIZEOF_SHORT, indicesBuffer, GLES20.GL_STATIC_DRAW);
							GLBridge.gl.glBufferData(GLBridge.GL_ARRAY_BUFFER, verticesBuffer.capacity() * SIZEOF_FLOAT, verticesBuffer, GLES20.GL_STATIC_DRAW);
						} else {
							GLBridge.gl.glBufferData(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indicesBuffer.capacity() * SIZEOF_SHORT, indicesBuffer, GLBridge.GL_STREAM_DRAW);
							int otherBuffer = (activeBuffer + 1) & 1;
							GLBridge.gl.glBindBuffer(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[otherBuffer]);
							GLBridge.gl.glBufferData(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indicesBuffer.capacity() * SIZEOF_SHORT, indicesBuffer, GLBridge.GL_STREAM_DRAW);
							GLBridge.gl.glBindBuffer(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[activeBuffer]);
							GLBridge.gl.glBufferData(GLBridge.GL_ARRAY_BUFFER, verticesBuffer.capacity() * SIZEOF_FLOAT, verticesBuffer, GLBridge.GL_STREAM_DRAW);
							GLBridge.gl.glBindBuffer(GLBridge.GL_ARRAY_BUFFER, vertexBuffer[otherBuffer]);
							GLBridge.gl.glBufferData(GLBridge.GL_ARRAY_BUFFER, verticesBuffer.capacity() * SIZEOF_FLOAT, verticesBuffer, GLBridge.GL_STREAM_DRAW);
							GLBridge.gl.glBindBuffer(GLBridge.GL_ARRAY_BUFFER, vertexBuffer[activeBuffer]);
						}
						bufferSizeChanged = false;
					} else {
						GLBridge.gl.glBufferSubData(GLBridge.GL_ARRAY_BUFFER, 0, verticesBuffer.capacity() * SIZEOF_FLOAT, verticesBuffer, 0);
						// The index update length is taken from indices.length, and the vertex
						// update length from the buffer capacity. Both are equal to the allocated
						// sizes because arrays and buffers are always reallocated together.
						GLBridge.gl.glBufferSubData(GLBridge.GL_ELEMENT_ARRAY_BUFFER, 0, indices.length * SIZEOF_SHORT, indicesBuffer, 0);
					}
				}
				// The buffer just filled is drawn next. doRender reads from the buffer after
				// activeBuffer, which after this flip is the one written this frame.
				if(actualBufferMode == BufferMode.DOUBLE_BUFFERED) activeBuffer = (activeBuffer + 1) & 1;
				// The buffers are left bound here, so the shared VBO state is marked as changed
				// for other drawers.
				VertexBufferObject.clobberBuffers(true, true);
			}
		}
		super.render();
	}

	@Override
	protected void doRender() {
		if (indexCount == 0)
			return;

		((Buffer) verticesBuffer).rewind();
		int nextBuffer = 0;
		// It mirrors the flip in render: with double buffering, drawing uses the buffer other than
		// the newly active one.
		if(actualBufferMode == BufferMode.DOUBLE_BUFFERED) nextBuffer = (activeBuffer + 1) & 1;
		// The GLArray descriptors are cached per buffer. They are cleared whenever the vertex
		// storage or the buffer mode changes, so they never point at a stale FloatBuffer or buffer
		// id.
		if(texArrays[nextBuffer] == null) {
			// each vertex is x, y, u, v as floats
			if(actualBufferMode == BufferMode.UNBUFFERED) {
				texArrays[nextBuffer] = new GLArray(2, GLES20.GL_FLOAT, 4 * SIZEOF_FLOAT, 2 * SIZEOF_FLOAT, verticesBuffer);
				arrays[nextBuffer] = new GLArray(2, GLES20.GL_FLOAT, 4 * SIZEOF_FLOAT, 0, verticesBuffer);
			} else {
				int vertBuffer = vertexBuffer[nextBuffer];
				texArrays[nextBuffer] = new GLArray(2, GLES20.GL_FLOAT, 4 * SIZEOF_FLOAT, 2 * SIZEOF_FLOAT, vertBuffer);
				arrays[nextBuffer] = new GLArray(2, GLES20.GL_FLOAT, 4 * SIZEOF_FLOAT, 0, vertBuffer);
			}
		}
		GLBridge.gl.glTexCoordPointer(texArrays[nextBuffer]);
		GLBridge.gl.glVertexPointer(arrays[nextBuffer]);
		GLBridge.gl.prepareToDraw();
		if(actualBufferMode == BufferMode.UNBUFFERED) {
			// When unbuffered, indices come from client memory. Otherwise offset 0 refers to the
			// bound element array buffer.
			GLBridge.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, ((Buffer) indicesBuffer).rewind());
		} else {
			GLBridge.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		}
	}

	@Override
	public String toString() {
		List<String> components = new ArrayList<>();
		if (image != null && image.getImageName() != null && image.getImageName().length() > 0) {
			components.add("Image Name: " + image.getImageName());
		} else {
			components.add("Image: " + image);
		}
		components.add("Draw Mode:" + drawMode);
		if (leftBorder != 0 || rightBorder != 0 || topBorder != 0 || bottomBorder != 0) {
			components.add(String.format("Edge Insets: {top=%d,left=%d,bottom=%d,right=%d", topBorder, leftBorder,
					bottomBorder, rightBorder));
		}
		String ivDescription = StringUtilities.componentsJoinedByString(components, ", ");
		return super.toString() + "; ImageView: {" + ivDescription + "}";
	}
}
