/*
 * A saved anchor binding made of two shape ids and the anchor position on each, all kept as
 * strings. Jackson fills it through the no-argument constructor and setters and skips unknown
 * properties. equals and hashCode cover all four fields, so a HashSet of bindings keeps each exact
 * binding once. isContainedId tells whether an id takes part in any binding of a set, on either
 * side.
 */
package com.jalderel.animation.paint.dto;

import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// 锚点绑定：source 的锚点跟随 target 的锚点，类型为 AnchorPosition.name()
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnchorBindDto {
	private String sourceId;
	private String sourceType;
	private String targetId;
	private String targetType;

	public AnchorBindDto() {
	}

	public AnchorBindDto(String sourceId, String sourceType, String targetId,
			String targetType) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.targetId = targetId;
		this.targetType = targetType;
	}

	/**
	 * A null set gives false. Objects.equals lets a null id match a side that is null. Example:
	 * for the binding (a, UPPER_LEFT, b, PATH), ids a and b give true and c gives false.
	 */
	public static boolean isContainedId(Set<AnchorBindDto> binds, String id) {
		if (binds == null)
			return false;
		for (AnchorBindDto bind : binds) {
			if (Objects.equals(bind.sourceId, id) || Objects.equals(bind.targetId, id))
				return true;
		}
		return false;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AnchorBindDto))
			return false;
		AnchorBindDto other = (AnchorBindDto) obj;
		return Objects.equals(sourceId, other.sourceId)
				&& Objects.equals(sourceType, other.sourceType)
				&& Objects.equals(targetId, other.targetId)
				&& Objects.equals(targetType, other.targetType);
	}

	@Override
	public int hashCode() {
		// Must stay in step with equals. Changing a field through a setter while the object sits
		// in a HashSet leaves it in its old bucket.
		return Objects.hash(sourceId, sourceType, targetId, targetType);
	}
}
