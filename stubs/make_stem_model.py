#!/usr/bin/env python3
"""Stand-in for the published stem-separation weights (not fetched here).

Writes a tiny ONNX model with the same interface as the real one: one float input "mix" of shape
[1, 2, N] and one float output "stems" of shape [1, 6, 2, N], where stem s is the mix times
GAINS[s] (Unsqueeze on axis 1, then Mul by a [1, 6, 1, 1] initializer). Only the standard library:
the protobuf is written by hand.
Usage: python3 stubs/make_stem_model.py OUTPUT.onnx
"""
import struct
import sys

GAINS = [0.5, 0.25, 0.125, 0.75, 0.375, 0.625]  # drums, bass, other, vocals, guitar, piano


def varint(n):
    out = b""
    while True:
        byte = n & 0x7F
        n >>= 7
        if n:
            out += bytes([byte | 0x80])
        else:
            return out + bytes([byte])


def field(number, value):
    """A length-delimited field for bytes/str, a varint field for int."""
    if isinstance(value, int):
        return varint(number << 3) + varint(value)
    if isinstance(value, str):
        value = value.encode()
    return varint(number << 3 | 2) + varint(len(value)) + value


def tensor(name, dims, data_type, raw):
    return b"".join(field(1, d) for d in dims) + field(2, data_type) + field(8, name) + field(9, raw)


def value_info(name, dims):
    shape = b"".join(field(1, field(1, d) if isinstance(d, int) else field(2, d)) for d in dims)
    return field(1, name) + field(2, field(1, field(1, 1) + field(2, shape)))


def node(inputs, output, op_type):
    return b"".join(field(1, i) for i in inputs) + field(2, output) + field(3, op_type.lower()) + field(4, op_type)


graph = (field(1, node(["mix", "axes"], "mix4", "Unsqueeze"))
         + field(1, node(["mix4", "gains"], "stems", "Mul"))
         + field(2, "stem_stand_in")
         + field(5, tensor("axes", [1], 7, struct.pack("<q", 1)))
         + field(5, tensor("gains", [1, 6, 1, 1], 1, struct.pack("<6f", *GAINS)))
         + field(11, value_info("mix", [1, 2, "N"]))
         + field(12, value_info("stems", [1, 6, 2, "N"])))
model = field(1, 8) + field(2, "stand-in") + field(7, graph) + field(8, field(1, "") + field(2, 13))

with open(sys.argv[1], "wb") as f:
    f.write(model)
