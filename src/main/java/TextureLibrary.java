import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class manages all the images in the game. The important methods for outside classes are
 * {@link #getImgsFromURI(String)}, {@link #showBgrndTextureChooser()}, and {@link #showObjectTextureChooser(Collection)} 
 */
class TextureLibrary {
	/**
	 * The parent
	 */
	private SpalvaEdit hWnd = null;
	/**
	 * Maps URIs to their graphics nodes
	 */
	private HashMap<String, GfxNode> uriToGfxMap = null;
	/**
	 * Used for creating colourized images
	 */
	static class Colorizer implements Composite  {
		/**
		 * Represents a special colour-altering effect intended to make many identical sprites
		 */
		static enum BlendingEffect {
			BLACK,		// decrease of the RGB values
			RED,		// increase of the red component
			GREEN,		// increase of the green component
			BLUE,		// increase of the blue component
			RED_A,		// red component becomes the inverted source alpha
			GREEN_A,	// green component becomes the inverted source alpha
			BLUE_A,		// blue component becomes the inverted source alpha
			INHERIT_ALPHA,
			NO_ALPHA	// sets the alpha value of the picture to 255
			}
		/**
		 * The only context used by this composite
		 */
		private ColorizerContext cc = new ColorizerContext();
		/**
		 * Groups {@link BlendingEffect}s, used for sprite alterations 
		 */
		static class EffectCollection {
			/**
			 * All the effects in this collection
			 */
			public BlendingEffect[] fx;
			/**
			 * All the arguments must be in {@link BlendingEffect}
			 * @param effects the effects to collect
			 */
			public EffectCollection(BlendingEffect... effects) {
				fx = effects;
			}
			/**
			 * Used by {@link ColorizerContext#blendColor(int[], int[], int[])} 
			 * @return the array of {@link BlendingEffect}s within this object
			 */
			public BlendingEffect[] getFX() {
				return fx;
			}
		}
		/**
		 * @param srcColorModel
		 * @param dstColorModel
		 * @param hints
		 * @return CompositeContext of the colorizer
		 * @see java.awt.Composite#createContext(java.awt.image.ColorModel, java.awt.image.ColorModel, java.awt.RenderingHints)
		 */
		@Override
		public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
			// Every call gets the same context, so the effect set on this composite applies to all
			// its uses.
			return cc;
		}
		/**
		 * Sets a new effect to use for this composite
		 * @param be the effect to use
		 */
		public void setEffect(EffectCollection be) {
			cc.curBlendingEffects = be;
		}
		/**
		 * Used for creating a colourized image
		 */
		static class ColorizerContext implements CompositeContext {
			/**
			 * Which {@link BlendingEffect} to use for the objects
			 */
			protected EffectCollection curBlendingEffects = null;
			/**
			 * @see java.awt.CompositeContext#compose(java.awt.image.Raster, java.awt.image.Raster, java.awt.image.WritableRaster)
			 */
			@Override
			public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
				// Only the overlap of source and destination is processed, one row at a time
				// starting at column 0.
				int width = Math.min(src.getWidth(), dstIn.getWidth());
				int height = Math.min(src.getHeight(), dstIn.getHeight());
				float alpha = 1.0f;
				int[] result = new int[4];
				int[] srcPixel = new int[4];
				int[] dstPixel = new int[4];
				int[] srcPixels = new int[width];
				int[] dstPixels = new int[width];
				for (int y = 0; y < height; y++) {
					src.getDataElements(0, y, width, 1, srcPixels);
					dstIn.getDataElements(0, y, width, 1, dstPixels);
					for (int x = 0; x < width; x++) {
						int pixel = srcPixels[x];
						// Each packed int is read as ARGB into index 0 red, 1 green, 2 blue and 3
						// alpha, the order blendColor expects.
						srcPixel[0] = (pixel >> 16) & 0xFF;
						srcPixel[1] = (pixel >> 8) & 0xFF;
						srcPixel[2] = pixel & 0xFF;
						srcPixel[3] = (pixel >> 24) & 0xFF;
						pixel = dstPixels[x];
						dstPixel[0] = (pixel >> 16) & 0xFF;
						dstPixel[1] = (pixel >> 8) & 0xFF;
						dstPixel[2] = pixel & 0xFF;
						dstPixel[3] = (pixel >> 24) & 0xFF;

						blendColor(srcPixel, dstPixel, result);

						// With alpha fixed at 1.0 each term reduces to the result channel, so the
						// output pixel is exactly the blended one. Alpha goes to the top byte,
						// then red, green and blue.
						pixel =	  (((int)(dstPixel[3] + (result[3] - dstPixel[3]) * alpha)&0xFF) << 24)
								| (((int)(dstPixel[0] + (result[0] - dstPixel[0]) * alpha)&0xFF) << 16)
								| (((int)(dstPixel[1] + (result[1] - dstPixel[1]) * alpha)&0xFF) << 8)
								| (((int)(dstPixel[2] + (result[2] - dstPixel[2]) * alpha)&0xFF));
						dstPixels[x] = pixel;
					}
					dstOut.setDataElements(0, y, width, 1, dstPixels);
				}
			}
			/**
			 * Nothing to release
			 */
			@Override
			public void dispose() {
			}
			/**
			 * Applies the current effects to the source pixel and writes the outcome into result
			 * @param src the source pixel (RGBA)
			 * @param dst the destination pixel (RGBA)
			 * @param result receives the blended pixel (RGBA)
			 */
			public void blendColor(int[] src, int[] dst, int[] result) {
				result[0] = src[0];
				result[1] = src[1];
				result[2] = src[2];
				result[3] = src[3];
				// Without an effect collection the source pixel is copied unchanged.
				if (curBlendingEffects == null)		return;

				int add = 50;				// raise a channel
				int sub = 50;				// decrease other channels

				// Effects apply in array order, and each one works on the result of the previous
				// one, so RED after BLACK starts from the darkened values.
				for (BlendingEffect be	: curBlendingEffects.getFX()) {
					switch (be) {
					case BLACK:
						// Shadow effect
						result[0] = Math.max(0, result[0]-sub*2);
						result[1] = Math.max(0, result[1]-sub*2);
						result[2] = Math.max(0, result[2]-sub*2);	break;
					case RED:
						// Red/Fire effect
						result[0] = Math.min(result[0]+add, 255);
						result[1] = Math.max(result[1]-sub, 0);
						result[2] = Math.max(result[2]-sub, 0);		break;
					case GREEN:
						// Green/Nature effect
						result[1] = Math.min(result[1]+add, 255);
						result[0] = Math.max(result[0]-sub, 0);
						result[2] = Math.max(result[2]-sub, 0);		break;
					case BLUE:
						// Blue/Water effect
						result[2] = Math.min(result[2]+add, 255);
						result[0] = Math.max(result[0]-sub, 0);
						result[1] = Math.max(result[1]-sub, 0);		break;
					case RED_A:
						// This reads the source alpha, not the running result, so its order
						// relative to INHERIT_ALPHA does not matter. Alpha 0 gives 255 in this
						// channel and an opaque pixel gives 0.
						result[0] = Math.min(255-src[3], 255);		break;
					case GREEN_A:
						result[1] = Math.min(255-src[3], 255);		break;
					case BLUE_A:
						result[2] = Math.min(255-src[3], 255);		break;
					case INHERIT_ALPHA:
						// Alpha is taken from what was already drawn underneath, which for object
						// sprites is the mask or the white fill.
						result[3] = dst[3];							break;
					case NO_ALPHA:
						result[3] = 255;							break;
					}
				}
			}
		}
	}
	/**
	 * The only Composite that will be used in the entire class
	 */
	private Colorizer comp = new Colorizer();
	/**
	 * A chooser for object sprites
	 */
	private ObjGfxChooser objChooser = null;
	/**
	 * A Chooser for backgrounds
	 */
	private BgrndGfxChooser bgrndChooser = null;
	/**
	 * The directory listing in form of a JTree
	 */
	private JTree texTr = null;
	/**
	 * Only creation of this instance. Reads in all textures in the gfx subdirectories
	 * @param par The parent window
	 */
	public TextureLibrary(SpalvaEdit par) {
		hWnd = par;
		uriToGfxMap = new HashMap<String, GfxNode>();
		// Loading enemy sprite
		Image enCol = Toolkit.getDefaultToolkit().getImage(getClass().getResource("spiritCol.png"));
		Image enOver = Toolkit.getDefaultToolkit().getImage(getClass().getResource("spirit.png"));

		// An empty effect list yields one plain scaled copy, so only element 0 exists.
		enOver = getImageBatch(enOver, 1.0/3, false, null)[0];
		// This gives four tints of the colour layer in this order: black, red, green, blue.
		Image[] enImgs = getImageBatch(enCol, 1.0/3, false, null, new Colorizer.EffectCollection(Colorizer.BlendingEffect.BLACK), new Colorizer.EffectCollection(Colorizer.BlendingEffect.RED), new Colorizer.EffectCollection(Colorizer.BlendingEffect.GREEN), new Colorizer.EffectCollection(Colorizer.BlendingEffect.BLUE));
		for (int i = 0; i < enImgs.length; ++i) {
			// The canvas takes the batch's full unscaled size, and the uncoloured overlay is drawn
			// over each tinted base in the same top-left corner.
			BufferedImage out = new BufferedImage(enImgs[i].getWidth(null), enImgs[i].getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = out.createGraphics();
			g2.drawImage(enImgs[i], 0, 0, null);
			g2.drawImage(enOver, 0, 0, null);
			enImgs[i] = out;
		}
		GfxNode enemy = new GfxNode("spirit", "spirit", enImgs);
		// Stored under the bare key "spirit", not a file path.
		uriToGfxMap.put("spirit", enemy);
		
		File texDir = new File("gfx/textures");
		DefaultMutableTreeNode texMenu = new DefaultMutableTreeNode("Textures");
		// treeType true needs loadImgs true, since each tree object is sized from the first loaded
		// image.
		fillFileTree(texMenu, 1, false, texDir, true, true);
		texTr =  new JTree(texMenu);
		texTr.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		File bgrndDir = new File("gfx/bgrnd");
		DefaultMutableTreeNode bgrndMenu = new DefaultMutableTreeNode("Backgrounds");
		// With loadImgs false no image is read, so these nodes carry null image arrays and the
		// effect list is not applied here. getImgsFromURI then returns null for them.
		fillFileTree(bgrndMenu, 1, false, bgrndDir, false, false, new Colorizer.EffectCollection(Colorizer.BlendingEffect.NO_ALPHA));
		bgrndChooser = new BgrndGfxChooser(hWnd, bgrndMenu);

		File objDir = new File("gfx/obj");
		DefaultMutableTreeNode menu = new DefaultMutableTreeNode("Object Sprites");
		// A collection's position in this list is the index of its image in each node's array.
		// Index 0 is the untouched sprite; the rest replace the chosen channels with the inverted
		// source alpha and keep the alpha of the mask underneath.
		fillFileTree(menu, 1.0/3, true, objDir, false, true, new Colorizer.EffectCollection(),
				new Colorizer.EffectCollection(Colorizer.BlendingEffect.RED_A, Colorizer.BlendingEffect.INHERIT_ALPHA), 
				new Colorizer.EffectCollection(Colorizer.BlendingEffect.GREEN_A, Colorizer.BlendingEffect.INHERIT_ALPHA), 
				new Colorizer.EffectCollection(Colorizer.BlendingEffect.BLUE_A, Colorizer.BlendingEffect.INHERIT_ALPHA),
				new Colorizer.EffectCollection(Colorizer.BlendingEffect.RED_A, Colorizer.BlendingEffect.GREEN_A, Colorizer.BlendingEffect.INHERIT_ALPHA), 
				new Colorizer.EffectCollection(Colorizer.BlendingEffect.BLUE_A, Colorizer.BlendingEffect.GREEN_A, Colorizer.BlendingEffect.INHERIT_ALPHA),
				new Colorizer.EffectCollection(Colorizer.BlendingEffect.BLUE_A, Colorizer.BlendingEffect.RED_A, Colorizer.BlendingEffect.INHERIT_ALPHA),
				new Colorizer.EffectCollection(Colorizer.BlendingEffect.RED_A, Colorizer.BlendingEffect.GREEN_A, Colorizer.BlendingEffect.BLUE_A, Colorizer.BlendingEffect.INHERIT_ALPHA));
		objChooser = new ObjGfxChooser(hWnd, menu);
	}
	/**
	 * Returns the loaded image array from an URI. Return null if nothing was read earlier.
	 * @param uri The URI of the texture/image
	 * @return The loaded images or null
	 */
	public Image[] getImgsFromURI(String uri) {
		GfxNode nd = uriToGfxMap.get(SpalvaEdit.toUnix(uri));
		Image[] ret = null;
		if (nd != null) {
			ret = nd.getImgs();
		}
		return ret;
	}
	/**
	 * Returns the parent window
	 * @return the parent
	 */
	public SpalvaEdit getHWnd() {
		return hWnd;
	}
	/**
	 * Returns the file tree of the GUI
	 * @return The tree with textures
	 */
	public JTree getTextureTree() {
		return texTr;
	}
	/**
	 * Shows an extra window to change the texture of an object. Internally saves toUpdate, which will be modified
	 * @param toUpdate the options that will receive the new texture by modifying them
	 */
	public void showObjectTextureChooser(Collection<GameObject.Option> toUpdate) {
		objChooser.setUpdateList(toUpdate);
		objChooser.showChooser();
	}
	/**
	 * Shows an extra window to select a background
	 */
	public void  showBgrndTextureChooser() {
		bgrndChooser.showChooser();
	}
	/**
	 * Returns the new background image
	 * @param newURI The file name of the new image, usually from a file chooser
	 * @param oldBgrnd The old image
	 * @return the new background image
	 */
	public Image swapBackground(String newURI, Image oldBgrnd) {
		Image ret = Toolkit.getDefaultToolkit().getImage(newURI);
		// remove the alpha value in every pixel
		Image[] imgs = getImageBatch(ret, 1, false, null, new Colorizer.EffectCollection(Colorizer.BlendingEffect.NO_ALPHA));
		if (imgs == null)	return null;
		return imgs[0];
	}
	/**
	 * Adds all nodes to 'addTo' recursively and reads in all images from {@link File}. Saves them in {@link #uriToGfxMap}
	 * @param addTo The node to add sub-nodes to
	 * @param curPath Current directory to read
	 */
	private void fillFileTree( DefaultMutableTreeNode addTo, double scale, boolean useMask, File curPath, boolean treeType, boolean loadImgs, Colorizer.EffectCollection... fxCols) {
		// list() gives null for a missing or unreadable directory. Its order is not guaranteed, so
		// tree order follows the file system.
		String[] files = curPath.list();
		if (files == null || files.length == 0)	return;		// no files here

		for (String file : files) {
			File curFile = new File(curPath.getPath()+"/"+file);
			if (curFile.isDirectory() && !file.equalsIgnoreCase(".svn")) {
				DefaultMutableTreeNode subMenu = new DefaultMutableTreeNode(new GfxNode(file, curFile.getPath()));
				fillFileTree(subMenu, scale, useMask, curFile, treeType, loadImgs, fxCols);
				addTo.add(subMenu);
			} else if (curFile.getAbsolutePath().matches("(?i).*(?<!-mask)\\.(png|gif)$")) {	// not a directory, but an image
				Image read = Toolkit.getDefaultToolkit().getImage(curFile.getAbsolutePath());
				// The sibling mask name keeps the extension's case, so "tree.PNG" gives
				// "tree-mask.PNG".
				String chkPath = Pattern.compile("(?i)\\.(png|gif)$").matcher(curFile.getAbsolutePath()).replaceAll("-mask.$1");
				Image mask = null;
				if (useMask) {
					if (new File(chkPath).exists()) {
						mask = Toolkit.getDefaultToolkit().getImage(chkPath);
					}
				}
				if (read != null) {
					Image[] imgs = null;
					if (loadImgs) {
						imgs = getImageBatch(read, scale, useMask, mask, fxCols);
					}
					// When loading was asked for but the image could not be read or the wait was
					// interrupted, the file is left out of both the map and the tree.
					if ((loadImgs && imgs != null) || !loadImgs) {
						GfxNode nd = new GfxNode(file, curFile.getPath(), imgs);
						// The key goes through toUnix, so lookups in getImgsFromURI, which
						// normalise the same way, find it.
						uriToGfxMap.put(SpalvaEdit.toUnix(curFile.getPath()), nd);
						if (!treeType)	addTo.add(new DefaultMutableTreeNode(nd));
						else {
							GameObject trObj = GameObject.getDefaultObject(GameObject.ObjType.TEXTURE, false, hWnd);
							trObj.setOption("Texture", curFile.getPath(), this);
							trObj.setObjWH(new Dimension(imgs[0].getWidth(null), imgs[0].getHeight(null)));
							addTo.add(new DefaultMutableTreeNode(trObj));
						}
					}
				}
			}
		}
	}
	/**
	 * Returns a batch of Images read in from one URI and modified by the colour filter
	 * @param in The existing image, read in already
	 * @param scale The scale at which to save
	 * @param useMask Whether to draw the mask (or white, if there is none) beneath the image
	 * @param fxCols A varargs list of {@link Colorizer.EffectCollection}. For every element in the list an image will be returned
	 * @return The new images made
	 */
	private Image[] getImageBatch(Image in, double scale, boolean useMask, Image mask, Colorizer.EffectCollection... fxCols) {
		MediaTracker tracker = new MediaTracker(hWnd);
		tracker.addImage(in, 0);
		if (useMask && (mask != null))	tracker.addImage(mask, 1);
		try {
			// Toolkit images load asynchronously, and getWidth returns -1 until loaded, so sizes
			// are only read after this wait.
			tracker.waitForAll();
		} catch (InterruptedException ie) {
			// Callers get null instead of an array when the wait is interrupted.
			return null;
		}
		// A missing or unreadable image also gives null, as it has no size to draw into.
		if (tracker.isErrorID(0))	return null;
		Dimension iwh = new Dimension(in.getWidth(null), in.getHeight(null));
		// No effect collections means a single unfiltered image; otherwise there is one image per
		// collection, in the same order.
		if (fxCols == null || fxCols.length == 0) {
			Image[] ret = new Image[1];
			ret[0] = makeFilteredImage(in, null, iwh, scale, useMask, mask);
			return ret;		// default: read no effect
		} else {
			Image[] ret = new Image[fxCols.length];
			int i = 0;
			for (Colorizer.EffectCollection fxCol : fxCols) {
				ret[i] = makeFilteredImage(in, fxCol, iwh, scale, useMask, mask);
				++i;
			}
			return ret;
		}
	}
	/**
	 * Returns 'in' filtered by 'ec' and scaled by 'scale'
	 * @param in The image to filter
	 * @param ec The Effects to use for the filtering
	 * @param initWH The (original) dimension of the picture
	 * @param scale The scale to use
	 * @param useMask Whether to mask out transparent objects with a white
	 * @param mask The mask to use if useMask is set
	 * @return The new image
	 */
	private Image makeFilteredImage(Image in, Colorizer.EffectCollection ec, Dimension initWH, double scale, boolean useMask, Image mask) {
		// The output keeps the original width and height while the scale transform shrinks only
		// the drawn content. At scale 1/3 a 300x300 source gives a 300x300 image whose picture
		// fills the top-left 100x100, and the rest stays fully transparent.
		BufferedImage out = new BufferedImage(initWH.width, initWH.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = out.createGraphics();
		if (scale != 1)	g2.transform(AffineTransform.getScaleInstance(scale, scale));
		if (useMask) {
			if (mask == null) {
				g2.setColor(Color.white);
				// This fill also runs under the scale transform, so it covers only the scaled
				// area, the same area the image is drawn into.
				g2.fillRect(0, 0, initWH.width, initWH.height);
			} else {
				g2.drawImage(mask, 0, 0, null);
			}
		}
		// comp and its single context are shared by every call, so the effect must be set right
		// before drawing. It also stays in place for any later draw with comp.
		comp.setEffect(ec);
		// The mask or white fill above was drawn with the default composite. From here on the
		// Colorizer replaces destination pixels outright, so the mask survives only through
		// effects that read the destination, such as INHERIT_ALPHA.
		g2.setComposite(comp);
		g2.drawImage(in, 0, 0, null);
		g2.dispose();
		return out;
	}
	/**
	 * Is used to save the texture (+URI) inside a JTree.
	 */
	static class GfxNode {
		/**
		 * Directories have no images and are not taken as textures
		 */
		private boolean isDirectory = false;
		/**
		 * The File name
		 */
		private String label = null;
		/**
		 * The file path of this node
		 */
		private String uri = null;
		/**
		 * One or more images for the URI.
		 */
		private Image[] imgs = null;
		/**
		 * Construct an un-read in image, marked as directory
		 * @param lbl Label of this image
		 * @param filepath URI of this image
		 */
		public GfxNode(String lbl, String filepath) {
			label = lbl;
			uri = filepath;
			imgs = null;
			isDirectory = true;
		}
		/**
		 * Construct a read-in image from a URI
		 * @param lbl Label of this image
		 * @param filepath The URI to read and display in a tree
		 * @param im the read-in images
		 */
		public GfxNode(String lbl, String filepath, Image[] im) {
			label = lbl;
			uri = filepath;
			imgs = im;
			isDirectory = false;
		}
		/**
		 * Shows the {@link #label} of the image without suffix
		 * @return cut off label
		 */
		public String toString() {
			// Only a lower-case ".png" is removed. "rock.png" shows as "rock", while ".gif" and
			// ".PNG" stay.
			return label.replaceAll("\\.png", "");
		}
		/**
		 * The URI of this image
		 * @return the URI
		 */
		public String getURI() {
			return uri;
		}
		/**
		 * Returns all the images of this object
		 * @return an image array, can have several images
		 */
		public Image[] getImgs() {
			return imgs;
		}
		/**
		 * Returns one image for this object by index
		 * @param index the index of the image
		 * @return the image of this index in the array
		 */
		public Image getImg(int index) {
			// Out-of-range indexes give null rather than throwing.
			if (index >= 0 && index < imgs.length) {
				return imgs[index];
			}
			return null;
		}
		/**
		 * Returns whether this element is internally a directory
		 * @return whether this is a directory
		 */
		public boolean isDirectory() {
			return isDirectory;
		}
	}

	static class BgrndGfxChooser extends GfxChooser {
		private static final long serialVersionUID = 1L;
		public BgrndGfxChooser(SpalvaEdit par, DefaultMutableTreeNode menu) {
			super(par, menu);
			jTr.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}
		/**
		 * @return the help string
		 */
		@Override
		public String getHelp() {
			return "Click to select individual backgrounds.\nSelecting a folder will revert to no background.\nYou can only select a single background.";
		}
		/**
		 * @param selected the set of textures to choose one from
		 */
		@Override
		public void setTexture(HashSet<GfxNode> selected) {
			if (selected == null || selected.isEmpty()) 	 hWnd.setTempLevelBgrnd(null);
			else hWnd.setTempLevelBgrnd(selected.iterator().next());
		} 
		/**
		 * Reverts to no background
		 */
		@Override
		public void setTextureToDefault() {
			hWnd.setTempLevelBgrnd(null);
		}
	}

	static class ObjGfxChooser extends GfxChooser {
		private static final long serialVersionUID = 1L;
		/**
		 * The texture options that should be updated
		 */
		private Collection<GameObject.Option> optUpdateList = null;
		public ObjGfxChooser(SpalvaEdit par, DefaultMutableTreeNode menu) {
			super(par, menu);
			jTr.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		}
		/**
		 * Changes the options to update on the next pick
		 * @param upd The options to update
		 */
		public void setUpdateList(Collection<GameObject.Option> upd) {
			optUpdateList = upd;
		}
		/**
		 * @return the help string
		 */
		@Override
		public String getHelp() {
			return "Click to select individual textures or folders.\nSelecting a folder selects all textures in it.\nYou can use Ctrl and Shift to select multiple textures.";
		}
		/**
		 * Selects one texture randomly among "selected" and applies it to optUpdateList 
		 * @param selected the set of textures to choose one from
		 */
		@Override
		public void setTexture(HashSet<GfxNode> selected) {
			ArrayList<GfxNode> textures = new ArrayList<GfxNode>();
			for (GfxNode nd : selected) {
				textures.add(nd);
			}
			// An empty selection leaves the options as they were but still repaints.
			if (textures.size() > 0) {
				// optUpdateList must have been set through setUpdateList first;
				// showObjectTextureChooser does this before showing.
				for (GameObject.Option opt : optUpdateList) {
					// Rounding makes the two end indexes half as likely as the others. With three
					// textures, indexes 0 and 2 each come up a quarter of the time and index 1
					// half the time. Every option draws its own index.
					int index = (int) Math.round(Math.random() * (textures.size()-1));
					GfxNode nd = textures.get(index);
					opt.setValue(nd.getURI(), nd.getImgs());
				}
			}
			hWnd.repaintCanvas();
		}
		/**
		 * Clears the texture of every option to update
		 */
		@Override
		public void setTextureToDefault() {
			for (GameObject.Option opt : optUpdateList) {
				// An empty URI with no images is what this chooser treats as the default.
				opt.setValue("", null);
			}
			hWnd.repaintCanvas();
		}
	}
	/**
	 * Creates a window that contains a file tree to search for textures in the game. Selecting textures is done through button and listener.
	 */
	abstract static class GfxChooser extends JDialog {
		private static final long serialVersionUID = 1L;
		private JButton btnHelp, btnSet, btnCancel, btnDefault = null;
		private BtnListener objBls = new BtnListener();
		protected JTree jTr = null;
		protected SpalvaEdit hWnd = null;
		private HashSet<GfxNode> sel = new HashSet<GfxNode>();
		/**
		 * Sets up a main window towards 'par', and displays the filetree menu
		 * @param par the parent
		 * @param menu the menu tree to inspect
		 */
		public GfxChooser(SpalvaEdit par, DefaultMutableTreeNode menu) {
			// The dialog is modal, so showChooser blocks until a button hides it.
			super(par, "Texture Chooser", true);
			hWnd = par;
			JPanel mainPanel = new JPanel();
			jTr = new JTree(menu);
			// The listener and the buttons share the same set. The listener refills it on every
			// selection change, and Set Textures reads it.
			jTr.addTreeSelectionListener(new ImgSelListener(sel, jTr));
			JScrollPane sTr = new JScrollPane(jTr);
			btnHelp = new JButton("Help");
			btnHelp.addActionListener(objBls);
			btnSet = new JButton("Set Textures");
			btnSet.addActionListener(objBls);
			btnCancel = new JButton("Cancel");
			btnCancel.addActionListener(objBls);
			btnDefault = new JButton("Default");
			btnDefault.addActionListener(objBls);
			mainPanel.add(sTr);
			mainPanel.add(btnHelp);
				btnHelp.setFocusable(false);
			mainPanel.add(btnSet);
			mainPanel.add(btnCancel);
			mainPanel.add(btnDefault);
			SpringLayout mlay = new SpringLayout();
			mlay.putConstraint(SpringLayout.NORTH, btnHelp, 2, SpringLayout.NORTH, mainPanel);
			mlay.putConstraint(SpringLayout.EAST, btnHelp, -2, SpringLayout.EAST, mainPanel);
			mlay.putConstraint(SpringLayout.NORTH, btnDefault, 2, SpringLayout.NORTH, mainPanel);
			mlay.putConstraint(SpringLayout.EAST, btnDefault, -2, SpringLayout.WEST, btnHelp);
			mlay.putConstraint(SpringLayout.NORTH, sTr, 2, SpringLayout.SOUTH, btnHelp);
			mlay.putConstraint(SpringLayout.SOUTH, sTr, -7, SpringLayout.NORTH, btnSet);
			mlay.putConstraint(SpringLayout.SOUTH, btnSet, -7, SpringLayout.SOUTH, mainPanel);
			mlay.putConstraint(SpringLayout.EAST, btnSet, 0, SpringLayout.HORIZONTAL_CENTER, mainPanel);
			mlay.putConstraint(SpringLayout.SOUTH, btnCancel, -7, SpringLayout.SOUTH, mainPanel);
			mlay.putConstraint(SpringLayout.WEST, btnCancel, 20, SpringLayout.HORIZONTAL_CENTER, mainPanel);
			SpalvaEdit.setFullWidth(mlay, sTr, mainPanel);
			mainPanel.setLayout(mlay);
			setLayout(new BorderLayout());
			setSize(250,350);
			setMinimumSize(new Dimension(80, 100));
			add(mainPanel, BorderLayout.CENTER);
		}
		/**
		 * @return the help message, usually differs for every application of this class invocation
		 */
		public abstract String getHelp();
		/**
		 * Sets the textures from 'selected' to the objects
		 * @param selected the set of textures to choose one from
		 */
		public abstract void setTexture(HashSet<GfxNode> selected);
		/**
		 * Resets the textures to their default
		 */
		public abstract void setTextureToDefault();
		/**
		 * Displays this window centred over the parent
		 */
		public void showChooser() {
			Point loc = hWnd.getLocation();
			// This centres the dialog over the parent. A parent 800 wide at x 100 and this
			// 250-wide dialog give x = 100 + 400 - 125 = 375.
			loc.x += hWnd.getWidth()/2 - getWidth()/2;
			loc.y += hWnd.getHeight()/2 - getHeight()/2;
			setLocation(loc);
			setVisible(true);
		}
		/**
		 * Used for adding all elements from a folder in a search result
		 */
		static class ImgSelListener implements TreeSelectionListener {
			/**
			 * Object to update from 'read'
			 */
			HashSet<GfxNode> update = null;
			/**
			 * Object to read and display children
			 */
			JTree read = null;
			/**
			 * Constructs a listener to update 'update' behind the 'listenTo' window
			 * @param toUpdate The list to update
			 * @param listenTo The tree to look for children in
			 */
			public ImgSelListener(HashSet<GfxNode> toUpdate, JTree listenTo) {
				update = toUpdate;
				read = listenTo;
			}
			/**
			 * Collects all non-directory nodes below the selected paths
			 * @param ev
			 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
			 */
			@Override
			public void valueChanged(TreeSelectionEvent ev) {
				// The set is rebuilt from scratch, so it always mirrors the current selection. If
				// a folder and one of its files are both selected, that file appears once.
				update.clear();
				TreePath[] paths = read.getSelectionPaths();
				if (paths == null)	return;		// nothing selected
				for (TreePath tp : paths) {
					addChildren((DefaultMutableTreeNode) tp.getLastPathComponent());
				}
			}
			/**
			 * Adds all the children (non-directories) of nd and its children
			 * @param nd
			 */
			@SuppressWarnings("unchecked")
			public void addChildren(DefaultMutableTreeNode nd) {
				// The enumeration starts with the node itself, so selecting a single file adds
				// that file. Root nodes hold plain strings and are skipped.
				Enumeration<DefaultMutableTreeNode> en = nd.breadthFirstEnumeration();
				while (en.hasMoreElements()) {
					nd = en.nextElement();
					if (nd.getUserObject() instanceof GfxNode) {
						GfxNode val = (GfxNode) nd.getUserObject();
						if (!val.isDirectory())		update.add(val);
					}
				}
			}
		}
		/**
		 * Button listener for the help, set, cancel and default buttons
		 */
		class BtnListener implements ActionListener {
			/**
			 * Hides the calling window if set, cancel or default was clicked
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == btnHelp) {
					JOptionPane.showMessageDialog(hWnd, getHelp(), "Help", JOptionPane.INFORMATION_MESSAGE);
				} else if (e.getSource() == btnSet) {
					setTexture(sel);
					setVisible(false);
				} else if (e.getSource() == btnCancel) {
					setVisible(false);
				} else if (e.getSource() == btnDefault) {
					setTextureToDefault();
					setVisible(false);
				}
			}
		}
	}
}
