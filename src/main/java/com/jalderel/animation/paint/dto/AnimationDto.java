/*
 * The saved form of the transforms on a node. Jackson picks the subclass from a type property
 * whose values are the class names. genDtos and genTransforms convert between live transform lists
 * and DTO lists. genAnimation turns a DTO list into one sequential playback. The remaining helpers
 * read a transform list to get cumulative flips, total parent-space movement, and the local
 * displacement that matches a parent-space one. Each subclass supplies its final transform and a
 * timeline for playing it.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javafx.animation.Animation;
import javafx.animation.SequentialTransition;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.transform.Affine;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Transform;
import javafx.util.Duration;
import javafx.util.Pair;
import locale.MoveTransform;
import locale.RotateTransform;

// 节点上的一次变换（移动、旋转、翻转）
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = MoveDto.class, name = "MoveDto"),
		@JsonSubTypes.Type(value = RotateDto.class, name = "RotateDto"),
		@JsonSubTypes.Type(value = FlipDto.class, name = "FlipDto") })
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AnimationDto {

	// 变换的最终状态
	abstract Transform toTransform();

	// 在 time 内从无到有地播放这一变换，开始时才加入节点
	abstract Animation animate(Node node, Duration time);

	// RotateTransform and MoveTransform are tested first, and every other transform becomes a
	// FlipDto holding its six matrix entries. The animated flag of each RotateDto built here is
	// always false.
	public static List<AnimationDto> genDtos(List<Transform> transforms) {
		List<AnimationDto> dtos = new ArrayList<>();
		for (Transform transform : transforms) {
			if (transform instanceof RotateTransform) {
				RotateTransform rotate = (RotateTransform) transform;
				dtos.add(new RotateDto(new XYDto(rotate.getPivotX(), rotate.getPivotY()),
						rotate.getAngle(), new XYDto(rotate.getMirrorPivotX(), rotate.getMirrorPivotY()),
						rotate.getTargetAngle(), false, rotate.isFlipUpDown(), rotate.isFlipLeftRight()));
			} else if (transform instanceof MoveTransform) {
				MoveTransform move = (MoveTransform) transform;
				dtos.add(new MoveDto(move.getTx(), move.getTy(), move.getOffsetX(), move.getOffsetY()));
			} else {
				dtos.add(new FlipDto(transform.getMxx(), transform.getMxy(), transform.getTx(),
						transform.getMyx(), transform.getMyy(), transform.getTy()));
			}
		}
		return dtos;
	}

	public static List<Transform> genTransforms(List<AnimationDto> dtos) {
		List<Transform> transforms = new ArrayList<>();
		// A null DTO list gives an empty list, not null.
		if (dtos != null) {
			for (AnimationDto dto : dtos) {
				transforms.add(dto.toTransform());
			}
		}
		return transforms;
	}

	public static Animation genAnimation(Node node, List<AnimationDto> thisAnims,
			Duration time, double startX, double startY) {
		// A null or empty list returns null, so callers must check before playing.
		if (thisAnims == null || thisAnims.isEmpty())
			return null;
		// The time is split equally and the steps play one after another. For example, 3 s over
		// three DTOs gives each step 1 s.
		Duration stepTime = time.divide(thisAnims.size());
		SequentialTransition st = new SequentialTransition();
		for (AnimationDto dto : thisAnims) {
			st.getChildren().add(dto.animate(node, stepTime));
		}
		return st;
	}

	// 父坐标中的位移 (x, y) 换算为追加在变换列表末尾的局部位移
	public static XYDto genReverse4Rotate(List<Transform> transforms, double x,
			double y, Node shape) {
		// The transforms are concatenated in list order, starting from identity.
		Transform concat = new Affine();
		for (Transform transform : transforms) {
			concat = concat.createConcatenation(transform);
		}
		try {
			// inverseDeltaTransform ignores translation and undoes only the linear part. For
			// example, if the concatenation scales x by 2, a parent delta of (10, 4) becomes (5,
			// 4).
			Point2D delta = concat.inverseDeltaTransform(x, y);
			return new XYDto(delta.getX(), delta.getY());
		} catch (NonInvertibleTransformException e) {
			// A singular matrix, such as one with a zero scale, has no inverse, so the delta is
			// returned unchanged.
			return new XYDto(x, y);
		}
	}

	// key: 是否上下翻转奇数次；value: 是否左右翻转奇数次
	public static Pair<Boolean, Boolean> genReverse4MoveFlip(List<Transform> transforms) {
		boolean upDown = false;
		boolean leftRight = false;
		for (Transform transform : transforms) {
			// Only Affine instances that are not MoveTransform are counted. Each exact up-down or
			// left-right matrix toggles its flag, so two up-down flips cancel to false. The
			// comparisons are exact, so a matrix with rounding error toggles nothing.
			if (transform instanceof Affine && !(transform instanceof MoveTransform)) {
				if (transform.getMxx() == 1 && transform.getMyy() == -1)
					upDown = !upDown;
				else if (transform.getMxx() == -1 && transform.getMyy() == 1)
					leftRight = !leftRight;
			}
		}
		return new Pair<>(upDown, leftRight);
	}

	// 所有移动在父坐标中的累计位移
	public static XYDto findTranslateDto(List<Transform> transforms) {
		double x = 0, y = 0;
		for (Transform transform : transforms) {
			// The offsets are summed, not tx and ty. Other transforms add nothing, so an empty
			// list gives (0, 0).
			if (transform instanceof MoveTransform) {
				x += ((MoveTransform) transform).getOffsetX();
				y += ((MoveTransform) transform).getOffsetY();
			}
		}
		return new XYDto(x, y);
	}
}
