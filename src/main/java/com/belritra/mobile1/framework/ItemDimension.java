package com.belritra.mobile1.framework;

import java.util.Objects;

/**
 * Length, width and height in inches and weight in pounds of a shipment item. Two dimensions are
 * equal when all four values are.
 */
public class ItemDimension {

    /**
     * The largest item a carrier's vehicle can take: the inside of a 53 ft dry van trailer (636 x
     * 102 x 110 inches) and its usual 45,000 lb payload.
     */
    private static final int MAX_LENGTH = 636;
    private static final int MAX_WIDTH = 102;
    private static final int MAX_HEIGHT = 110;
    private static final int MAX_WEIGHT = 45000;

    public Integer length;
    public Integer width;
    public Integer height;
    public Integer weight;

    public ItemDimension(Integer length, Integer width, Integer height, Integer weight) {
        this.length = length;
        this.width = width;
        this.height = height;
        this.weight = weight;
    }

    /**
     * False when a value is over the vehicle's capacity. Weight 0 (not entered) is valid.
     */
    public boolean isValid() {
        return length <= MAX_LENGTH && width <= MAX_WIDTH && height <= MAX_HEIGHT && weight <= MAX_WEIGHT;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ItemDimension)) {
            return false;
        }
        ItemDimension other = (ItemDimension) obj;
        return Objects.equals(length, other.length) && Objects.equals(width, other.width)
                && Objects.equals(height, other.height) && Objects.equals(weight, other.weight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(length, width, height, weight);
    }
}
