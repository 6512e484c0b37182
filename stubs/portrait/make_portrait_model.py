#!/usr/bin/python3
# Stands in for the MODNet portrait matting model, which can't be shipped here. Writes
# src/main/resources/Assets/AI/modnet_portrait.onnx with the same form: float32 NCHW input
# [1,3,h,w] scaled to [-1,1], output [1,1,h,w] alpha. The matte is a brightness cut: pixels
# brighter than the frame's average count as the person. Needs Debian's python3-onnx.
import os
import onnx
from onnx import TensorProto, helper

out = os.path.join(os.path.dirname(__file__), "../../src/main/resources/Assets/AI/modnet_portrait.onnx")
nodes = [
    helper.make_node("Conv", ["input", "grey_w"], ["grey"]),            # mean of R, G, B
    helper.make_node("GlobalAveragePool", ["grey"], ["average"]),
    helper.make_node("Sub", ["grey", "average"], ["above"]),
    helper.make_node("Mul", ["above", "sharpness"], ["scaled"]),
    helper.make_node("Sigmoid", ["scaled"], ["output"]),
]
inits = [
    helper.make_tensor("grey_w", TensorProto.FLOAT, [1, 3, 1, 1], [1 / 3.0] * 3),
    helper.make_tensor("sharpness", TensorProto.FLOAT, [], [8.0]),
]
graph = helper.make_graph(
    nodes, "portrait_standin",
    [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, "h", "w"])],
    [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 1, "h", "w"])],
    inits)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], ir_version=7)
onnx.checker.check_model(model)
onnx.save(model, out)
