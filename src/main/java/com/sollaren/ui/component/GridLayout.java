package com.sollaren.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Extiende LinearLayout para distribuir sus hijos en un grid.
 * Todos los hijos se miden con una anchura máxima igual a la anchura disponible
 * del grid.
 * Los saltos de línea se añaden únicamente cuando el hijo no cabe en la fila.
 */
public class GridLayout extends LinearLayout
{
	/**
	 * La anchura en píxeles disponible dentro de la pantalla para dibujar
	 */
	private int availableWidth;
	
	/**
	 * La separación en píxeles entre los hijos
	 */
	private int spacing;
	
	/**
	 * El ancho en píxeles que se reparte entre todos los hijos
	 */
	private int horizontalGap;	
	
	/**
	 * Es el máximo espacio usado en pantalla, teniendo en cuenta la altura de los hijos
	 * y los huecos que se van añadiendo.
	 */
	private int contentHeight;
	
	public GridLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Constructor completo.
	 */
	public GridLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		
		// Se obtiene la separación entre hijos definida en el layout
		TypedArray a =
				context.obtainStyledAttributes(attrs, com.sollaren.mcomet2.R.styleable.GridLayout, defStyle, 0);
		// When it is absent, spacing is 0.
		this.spacing = a.getDimensionPixelOffset(com.sollaren.mcomet2.R.styleable.GridLayout_spacing, 0);

		a.recycle();
	}
	
	/**
	 * Relies on availableWidth and horizontalGap from the latest onMeasure. A child wraps when its
	 * right edge would pass availableWidth, and each wrap moves down by spacing plus the height of
	 * the tallest child in the row above.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int paddingLeft = this.getPaddingLeft();
		int childCount = this.getChildCount();
				
		// Ponemos el espacio inicial del borde
		int currentXWidth = this.horizontalGap + paddingLeft;
		// La primera fila parte del padding superior
		int rowTop = this.getPaddingTop();
		// La altura del hijo más alto de la fila actual
		int rowHeight = 0;
		
		for (int i = 0; i < childCount; i++)
		{
			View child = this.getChildAt(i);
			
			if(child.getVisibility() != View.GONE)
			{
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
	
				if ((currentXWidth + childWidth) > availableWidth)
				{
					// Hay que hacer un salto de línea, sino quedaría fuera del grid
					// Por ende empezamos a acumular la altura
					rowTop += this.spacing + rowHeight;
					rowHeight = 0;
	
					// Reseteamos la posición en la columna para la fila de abajo
					// con el espacio inicial del borde
					currentXWidth = this.horizontalGap + paddingLeft;
				}
	
				// Los parámetros de child.layout son left, top, right (left + width) y bottom
				child.layout(currentXWidth, rowTop, currentXWidth + childWidth, rowTop + childHeight);
				rowHeight = Math.max(rowHeight, childHeight);
	
				// Sumamos la anchura y los huecos.
				currentXWidth = currentXWidth + childWidth + this.spacing + this.horizontalGap;
			}
		}
	}

	/**
	 * Rows fill left to right. horizontalGap is fixed at the first wrap and then added after every
	 * child. Example: availableWidth 300, no padding, spacing 10, children 80 wide. After three
	 * children newWidth is 270, the fourth overflows, and the gap is (300 - 270) / 4 = 7 by
	 * integer division.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Anchura disponible: el tamaño total menos el padding del grid
		this.availableWidth = width - this.getPaddingLeft() - this.getPaddingRight();
		
		int childCount = this.getChildCount();
		int newWidth = this.getPaddingLeft();
		int newHeight = this.getPaddingTop();
		this.horizontalGap = 0;
		
		// Se define el childWidth máximo como el tamaño del grid que hemos abierto
		int childWidthSpec = MeasureSpec.makeMeasureSpec(this.availableWidth, MeasureSpec.AT_MOST);

		// Sin restricción de altura para los hijos
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childHeight = 0;
		// La altura del hijo más alto de la fila actual
		int rowHeight = 0;
		
		// Solo se calcula el hueco horizontal en el primer salto de línea
		boolean firstTime = true;
		
		for (int i = 0; i < childCount; i++)
		{
			View child = this.getChildAt(i);
			
			if(child.getVisibility() != View.GONE)
			{
				child.measure(childWidthSpec, childHeightSpec);
								
				// El width del hijo no lo ajustamos nunca, solo acumulamos el alto
				int childWidth = child.getMeasuredWidth();
				// Al final del bucle se dejará el último height.
				childHeight = child.getMeasuredHeight();
							
				if ((newWidth + childWidth) > this.availableWidth)
				{
					// Es el primer salto de línea?
					if(firstTime)
					{
						// i also counts GONE children, so hidden children before the first wrap
						// make the gap smaller.
						int defaultWidth = this.availableWidth - newWidth;
						// Será divisor de 1, 2, 3, 4 ... n-hijos
						this.horizontalGap = defaultWidth / (i+ 1);
						
						firstTime = false;
					}
					
					// Altura acumulada (teniendo en cuenta únicamente los hijos en altura)
					newHeight += this.spacing + rowHeight;
					rowHeight = 0;
	
					newWidth = this.getPaddingLeft();	
				}
				rowHeight = Math.max(rowHeight, childHeight);
			
				// Nos situamos en el width actualizado.
				newWidth += childWidth + this.spacing + this.horizontalGap;
			}
		}
		
		// Se fijan las dimensiones de este GridLayout
		newHeight += rowHeight;
		// El height de esta fila sumado al margen en altura
		newHeight = newHeight + this.spacing;
		// The height is paddingTop, plus spacing and the row's tallest child for each wrap, plus
		// the last row's tallest child and one more spacing. The measured width is always the spec size,
		// whatever its mode.
		this.contentHeight = newHeight;
		this.setMeasuredDimension(width, newHeight);
	}
}
