package game.mm3.mobiles.nokia3510;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gère les images du jeu du point de vue rendu et chargement.
 */
public final class TileImages
{
	private static Image[] imageCache;
	
	private static final String[] imagePaths = {"/res/intro1.png", "/res/intro2.png", "/res/intro3.png",
			"/res/car_mini.png", "/res/car_ambulance.png", "/res/car_avalanche.png", "/res/car_majestic.png", "", "", "", 
			"", "", "", "", "/res/tiles_commun.png", 
			"/res/crash.png", "/res/speed_bar.png", "/res/speed_unit.png", "/res/stopwatch.png", "/res/yellow_digits.png", "/res/checkpoint.png", 
			"/res/checkpoint_deliv.png", "/res/checkpoint_para.png", "/res/checkpoint_icon.png",
			"/res/arrows.png", "/res/pattern.png", "/res/logo.png", 
			"/res/icones_race.png", "/res/minimap_arrows.png",
			"/res/menu_title_grdt.png", "/res/menu_border_grdt.png", "/res/menu_tiles.png", "/res/car_previews.png", "/res/tires.png"};
	
	private static final int[] rotations = {0x205a, 0x2000, 0x210e, 0x4000};
	private static final int[] offsetX = {0, 18, 36, 0, 0, 0, 0, 18, 36, 18, 0, 0, 0, 0, 0, 18};
	private static final int[] offsetY = {0, 0, 0, 18, 36, 18, 0, 0, 0, 0, 0, 18, 0, 18, 36, 0};
	
	private static final int[] arrowOffsetX = {0, 10, 0, 0, 10, 0, 0, 0};
	private static final int[] arrowOffsetY = {0, 0, 10, 0, 0, 0, 0, 10};
	
	static
	{
		imageCache = new Image[imagePaths.length];
		
		for (int i = 0; i < imagePaths.length; i ++)
				imageCache[i] = null;
	}
	
	/**
	 * Fournit l'image associée à un indice.
	 * 
	 * @param index l'indice de l'image
	 * @return l'image chargée, ou <code>null</code> en cas d'échec
	 */
	public static final Image getImage(final int index)
	{
		if (imageCache[index] == null)
			loadImage(index);

		return imageCache[index];
	}
	
	/**
	 * Dessine une case.
	 * 
	 * @param g le contexte de dessin
	 * @param x coordonnée X du coin supérieur gauche
	 * @param y coordonnée Y du coin supérieur gauche
	 * @param sprite le numéro de la case
	 * @param image l'indice de la tuile
	 */
	public static final void drawTile(final Graphics g, final int x, final int y, final int sprite, final int image)
	{
		final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	
		//choisit la transformation (miroir et/ou rotation) selon le sprite
		final int transform = ((sprite % 4) == 3) ? rotations[sprite / 4] : (sprite / 4) * 90;
		
		g.setClip(x, y, 18, 18);

		//dessine la tuile
		dg.drawImage(getImage(image), x - offsetX[sprite], y - offsetY[sprite], 
				Graphics.LEFT | Graphics.TOP, transform);
	}
	
	public static final void drawArrow(final Graphics g, final int x, final int y, final int direction)
	{
		g.setClip(x - 5, y, 10, 10);
		
		final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		
		dg.drawImage(getImage(24), x - 5 - arrowOffsetX[direction], y - arrowOffsetY[direction], 
				Graphics.LEFT | Graphics.TOP, 90 * (direction / 2));
	}
	
	/**
	 * Charge une image et permute ses composantes de couleur selon le format indiqué.
	 * 
	 * @param index l'indice de l'image
	 * @param format la permutation des couleurs (0 à 3)
	 * @return l'image convertie, ou <code>null</code> en cas d'échec
	 */
	public static final Image loadConvertedImage(final int index, final int format)
	{		
		String path = imagePaths[index];
		Image i = null;
		
		try
		{			
			Image temp;
			
			i = Image.createImage(path);
			temp = DirectUtils.createImage((3 * 18), 18 * 1, 0);
			
			final DirectGraphics dg = DirectUtils.getDirectGraphics(temp.getGraphics());
			final short[] pixels = new short[54 * 18];
			
			System.gc();
			
			Image img = DirectUtils.createImage(i.getWidth(), i.getHeight(), 0);
			
			DirectGraphics dg2 = DirectUtils.getDirectGraphics(img.getGraphics());
			
			dg2.drawImage(i, 0, 0, Graphics.LEFT | Graphics.TOP, 0);
			
			System.gc();
			
			dg2.getPixels(pixels, 0, 3 * 18, 0, 0, 3 * 18, 18 * 1, DirectGraphics.TYPE_USHORT_4444_ARGB);
			
			System.gc();
			
			int length = pixels.length;
						
			for (int j = 0; j < length; j++)
			{
				int R = ((pixels[j] & 0x0f00) >> 8);
				int G = ((pixels[j] & 0x00f0) >> 4);
				int B = ((pixels[j] & 0x000f));
				
				int A = ((pixels[j] & 0xf000));
				
				if (index == 3)
				{
					if (R > G)
					{
						R >>= 1;
						G >>= 1;
					}
				}
				
				switch (format)
				{
					case 0:
						pixels[j] = (short)(A | ((R << 7) & 0x0f00) | ((G << 3) & 0x00f0) | (B >> 1));
						break;
					case 1:
						pixels[j] = (short)(A | (G << 8) | (R << 4) | B);
						break;
					case 2:
						pixels[j] = (short)(A | (B << 8) | (G << 4) | R);
						break;
					case 3:
						pixels[j] = (short)(A | (R << 8) | (B << 4) | G);
						break;
				}
			}
			
			System.gc();
			
			dg.drawPixels(pixels, true, 0, 3 * 18, 0, 0, 3 * 18, 18 * 1, 0, 
					DirectGraphics.TYPE_USHORT_4444_ARGB);
			
			System.gc();
			
			return temp;
		}
		catch (final IOException exception)
		{
		}
		
		return null;
	}
	
	/**
	 * Charge une image dans le gestionnaire d'images du jeu.
	 * 
	 * @param index l'indice de l'image
	 * @see #getImage(int)
	 */
	public static final void loadImage(final int index)
	{
		if (imageCache[index] != null)
			return;
		
		String path = imagePaths[index];
		
		try
		{			
			imageCache[index] = Image.createImage(path);
		}
		catch (final IOException exception)
		{
		}
	}
	
	/**
	 * Supprime une image. La prochaine utilisation de l'image entraînera son rechargement 
	 * automatique (--> getImage(int index)).
	 * 
	 * @param index indice de l'image à supprimer
	 */
	public static final void releaseImage(final int index)
	{
		imageCache[index] = null;
		System.gc();
	}
	
	/**
	 * Dessine un nombre avec l'image indiquée.
	 * 
	 * @param g le contexte graphique
	 * @param number la valeur du nombre
	 * @param x coordonnée du coin supérieur gauche
	 * @param y coordonnée du coin supérieur gauche
	 * @param image l'indice de l'image
	 * @param letterWidth largeur d'un chiffre
	 * @param letterCount nombre de chiffres affichés
	 * @param leadingZeros complète avec des zéros à gauche
	 */
	public static final void drawNumber(final Graphics g, int number, final int x, final int y, final int image, 
			final int letterWidth, final int letterCount, final boolean leadingZeros)
	{
		Image im = getImage(image);
		
		final int width = letterCount * letterWidth;		
		g.setClip(x, y, width, im.getHeight());
		
		int steps = 0;
		int x2 = x + (width - 1);
		
		do
		{
			final int digit = number % 10;
			
			number /= 10;

			x2 -= letterWidth - 1;
			++ steps;
			
			g.setClip(x2, y, letterWidth, im.getHeight());
			g.drawImage(im, x2 - (digit) * letterWidth, y, 
					Graphics.TOP | Graphics.LEFT);
		}
		while (number > 0);
		
		if (leadingZeros)
			for (int i = steps; i < letterCount; i++)
			{
				x2 -= (letterWidth - 1);
				
				g.setClip(x2, y, letterWidth, im.getHeight());			
				g.drawImage(im, x2, y, Graphics.TOP | Graphics.LEFT);
			}
	}
	
	public static final void releaseMenuImages()
	{
		releaseImage(26);
		releaseImage(27);
		releaseImage(29);
		releaseImage(30);
		
		releaseImage(31);
		releaseImage(32);
	}
	
	public static final void releaseRaceImages()
	{		
		for (int i = 3; i < 11; i ++)
			releaseImage(i);
		
		releaseImage(11);
		releaseImage(12);
		releaseImage(13);
		
		releaseImage(21);
		releaseImage(22);
		releaseImage(20);
	
		releaseImage(33);
	}

	public static final void loadCommonImages()
	{
		loadImage(14);
		loadImage(16);
		loadImage(18);
		
		loadImage(19);
		
		loadImage(23);
		
		loadImage(24);
		
		loadImage(25);
		loadImage(26);
		
		loadImage(27);
		
		loadImage(29);
		loadImage(30);
		
		loadImage(31);
		loadImage(32);
	}

	public static final void loadRaceImages(final int carIndex, final int trackIndex)
	{
		imageCache[carIndex + 4] = loadConvertedImage(carIndex, 1);
		
		try
		{
			//voitures adverses
			int c = 0;
			for (int i = 0; i < 4; i++)
				if (3 + i != carIndex)
					imageCache[11 + c++] = Image.createImage(imagePaths[3 + i]);
		}
		catch (IOException e) {}
		
		loadImage(carIndex);
		
		//checkpoints selon le parcours
		if (trackIndex == 0)
			loadImage(21);
		else if (trackIndex == 1)
			loadImage(22);
		else
			loadImage(20);
			
		System.gc();
		System.gc();
	}
}
